/*
 * Before each test, builds a v1 torrent over a temporary folder holding a.txt (50 000 bytes) and
 * b.mkv (200 000 bytes), with 16 KiB pieces and a URL seed on the TestServer. The TestServer
 * serves both the data files and the .torrent, so the data is available from the web seed with no
 * other peer. The tests ask Stats for the file list and for a stream of one file, then compare the
 * served bytes with the seeded ones.
 */
package com.milevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import example.CordovaHost;
import example.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libtorrent4j.TorrentBuilder;
import org.libtorrent4j.TorrentInfo;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 6, 7 and 8 on a torrent made here, with two files and a web seed on 127.0.0.1. libtorrent4j
 * serves its Linux native library for x86_64 only, so elsewhere these tests are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentTest {
    private final TestServer server = new TestServer();
    private CordovaHost host;

    public TorrentTest() throws Exception {
    }

    @Before
    public void makeTorrent() throws Exception {
        // assumeTrue marks the tests as skipped, not failed, on other architectures.
        assumeTrue("libtorrent4j-linux ha solo la libreria nativa x86_64", System.getProperty("os.arch").equals("amd64"));
        File dir = new File(Files.createTempDirectory("seed").toFile(), "film");
        dir.mkdirs();
        for (String name : new String[] {"a.txt", "b.mkv"}) {
            byte[] data = new byte[name.equals("a.txt") ? 50_000 : 200_000];
            // Seeding each Random with the hash of the file name gives the two files different but
            // repeatable contents.
            new Random(name.hashCode()).nextBytes(data);
            Files.write(new File(dir, name).toPath(), data);
            server.files.put("/seed/film/" + name, data);
        }
        // For a multi-file torrent, the web seed URL is followed by the torrent name and the file
        // path. That is why the files are served under /seed/film/.
        server.files.put("/film.torrent", new TorrentBuilder().path(dir).pieceSize(16384).flags(TorrentBuilder.V1_ONLY).addUrlSeed(server.url("/seed/")).generate().entry().bencode());
        host = new CordovaHost().start("Stats");
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void getTorrentFilesListsNamesAndSizes() throws Exception {
        List<PluginResult> results = host.call("getTorrentFiles", new JSONArray().put(server.url("/film.torrent")), 20, null);
        JSONArray files = new JSONArray(results.get(0).getMessage());
        Map<String, Integer> sizes = new HashMap<>();
        for (int i = 0; i < files.length(); i++) sizes.put(files.getJSONObject(i).getString("name"), files.getJSONObject(i).getInt("size"));
        assertEquals(Map.of("a.txt", 50_000, "b.mkv", 200_000), sizes);
        results = host.call("getTorrentFiles", new JSONArray().put(server.url("/assente.torrent")), 20, null);
        // An unreachable torrent URL must produce an ERROR result rather than an empty list.
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
    }

    @Test
    public void playTorrentStreamsTheChosenFileUntilStopped() throws Exception {
        // Index 1 picks the second file in torrent order, which need not be b.mkv. For that reason
        // the expected name is read back from the torrent below.
        JSONArray args = new JSONArray().put(server.url("/film.torrent")).put("film").put("").put("Il film").put(1);
        List<PluginResult> results = host.call("playTorrent", args, 60, r -> !r.isEmpty());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        String url = results.get(0).getStrMessage();
        assertEquals(true, url.startsWith("http://127.0.0.1:"));
        String name = TorrentInfo.bdecode(server.files.get("/film.torrent")).files().fileName(1);
        assertArrayEquals(server.files.get("/seed/film/" + name), StatsTest.get(url, null).getInputStream().readAllBytes());

        // After stopTorrentServer, the same stream URL must refuse connections.
        host.call("stopTorrentServer", new JSONArray(), 1, null);
        StatsTest.assertRefused(url);
    }
}
