// Stand-in for TorrentStreamServer, which is not served on Maven Central. It does the work with
// served packages: libtorrent4j downloads the chosen file of a .torrent in sequence, and NanoHTTPD
// serves that file over HTTP, answering Range and waiting for each piece it sends.
package com.github.se_bastiaan.torrentstreamserver;

import fi.iki.elonen.NanoHTTPD;

import org.libtorrent4j.FileStorage;
import org.libtorrent4j.Priority;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.swig.settings_pack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * A single shared instance runs one stream at a time: startStream first stops any previous one,
 * then downloads on its own thread. The volatile streaming flag ties the parts together:
 * stopTorrentStream clears it and removes the torrent and HTTP server. The polling loop, the HTTP
 * server start and every PieceInputStream read check it, so a stop ends them. The loop starts the
 * HTTP server once the piece holding the file's first byte is present. It reports each change in
 * whole percent, checking every 200 ms, and returns when the file is complete. Errors reach the
 * listener only while the stream is still wanted.
 */
public class TorrentStreamServer {
    private static TorrentStreamServer instance;
    private SessionManager sessionManager;
    private volatile TorrentHandle handle;
    private NanoHTTPD httpServer;
    private volatile boolean streaming;

    public static synchronized TorrentStreamServer getInstance() {
        if (instance == null) instance = new TorrentStreamServer();
        return instance;
    }

    /** Streams file fileIndex of the torrent at torrentUrl, saving under saveFolder; the URL uses host. */
    public synchronized void startStream(String torrentUrl, File saveFolder, int fileIndex, String host,
                                         TorrentServerListener listener) {
        stopTorrentStream();
        streaming = true;
        new Thread(() -> {
            try {
                stream(torrentUrl, saveFolder, fileIndex, host, listener);
            } catch (Exception e) {
                if (streaming) {
                    stopTorrentStream();
                    listener.onStreamError(e);
                }
            }
        }, "torrent-stream").start();
    }

    public synchronized void stopTorrentStream() {
        streaming = false;
        if (handle != null) {
            sessionManager.remove(handle);
            handle = null;
        }
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
    }

    private void stream(String torrentUrl, File saveFolder, int fileIndex, String host,
                        TorrentServerListener listener) throws Exception {
        TorrentInfo info = new TorrentInfo(fetch(torrentUrl));
        FileStorage files = info.files();
        if (fileIndex < 0 || fileIndex >= files.numFiles()) {
            throw new IllegalArgumentException("File " + fileIndex + " non presente nel torrent");
        }
        Priority[] priorities = new Priority[files.numFiles()];
        Arrays.fill(priorities, Priority.IGNORE);
        priorities[fileIndex] = Priority.DEFAULT;
        saveFolder.mkdirs();
        TorrentHandle torrent;
        synchronized (this) {
            if (!streaming) return;
            startSession();
            sessionManager.download(info, saveFolder, null, priorities, null, TorrentFlags.SEQUENTIAL_DOWNLOAD);
            torrent = handle = sessionManager.find(info.infoHash());
        }
        long size = files.fileSize(fileIndex);
        long offset = files.fileOffset(fileIndex);
        int pieceLength = info.pieceLength();
        File file = new File(saveFolder, files.filePath(fileIndex));
        int lastPercent = -1;
        while (streaming) {
            if (httpServer == null && torrent.havePiece((int) (offset / pieceLength))) {
                String url = startHttpServer(torrent, file, size, offset, pieceLength, host);
                if (url == null) return;
                listener.onServerReady(url);
            }
            int percent = size == 0 ? 100 : (int) (torrent.fileProgress()[fileIndex] * 100 / size);
            if (percent != lastPercent) {
                listener.onStreamProgress(percent);
                lastPercent = percent;
            }
            if (percent == 100 && httpServer != null) return;
            Thread.sleep(200);
        }
    }

    private void startSession() {
        if (sessionManager != null) return;
        SettingsPack settings = new SettingsPack();
        settings.setEnableDht(false);
        settings.setEnableLsd(false);
        settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
        settings.listenInterfaces("127.0.0.1:0");
        sessionManager = new SessionManager(false);
        sessionManager.start(new SessionParams(settings));
    }

    private synchronized String startHttpServer(TorrentHandle torrent, File file, long size, long offset,
                                                int pieceLength, String host) throws IOException {
        if (!streaming) return null;
        NanoHTTPD server = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                String range = session.getHeaders().get("range");
                long start = 0;
                long end = size - 1;
                if (range != null && range.startsWith("bytes=")) {
                    String[] bounds = range.substring(6).split("-");
                    start = Long.parseLong(bounds[0]);
                    if (bounds.length > 1 && !bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
                }
                try {
                    InputStream in = new PieceInputStream(torrent, file, start, end, offset, pieceLength);
                    Response response = newFixedLengthResponse(range == null ? Response.Status.OK
                            : Response.Status.PARTIAL_CONTENT, getMimeTypeForFile(file.getName()), in, end - start + 1);
                    response.addHeader("Accept-Ranges", "bytes");
                    if (range != null) response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
                    return response;
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
                }
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        httpServer = server;
        return "http://" + host + ":" + server.getListeningPort() + "/" + file.getName().replace(" ", "%20");
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " per " + url);
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Reads bytes start..end of the file, each once its piece has been downloaded. */
    private class PieceInputStream extends InputStream {
        private final TorrentHandle torrent;
        private final RandomAccessFile file;
        private final long end;
        private final long offset;
        private final int pieceLength;
        private long position;

        PieceInputStream(TorrentHandle torrent, File file, long start, long end, long offset, int pieceLength)
                throws IOException {
            this.torrent = torrent;
            this.file = new RandomAccessFile(file, "r");
            this.position = start;
            this.end = end;
            this.offset = offset;
            this.pieceLength = pieceLength;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            if (position > end) return -1;
            int piece = (int) ((offset + position) / pieceLength);
            while (!torrent.havePiece(piece)) {
                if (!streaming) throw new IOException("Stream fermato");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            long pieceEnd = (piece + 1L) * pieceLength - offset;
            int count = (int) Math.min(len, Math.min(end + 1, pieceEnd) - position);
            file.seek(position);
            count = file.read(buffer, off, count);
            if (count > 0) position += count;
            return count;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
