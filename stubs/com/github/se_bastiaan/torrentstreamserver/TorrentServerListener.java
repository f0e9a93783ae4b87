// Stand-in (see TorrentStreamServer): what a torrent stream tells its caller.
package com.github.se_bastiaan.torrentstreamserver;

public interface TorrentServerListener {
    /** The start of the file is there and the HTTP server answers at this URL. */
    void onServerReady(String url);

    /** Percent of the chosen file downloaded so far. */
    void onStreamProgress(int percent);

    void onStreamError(Exception e);
}
