/*
 * Drives the Stats plug-in through a CordovaHost against a local TestServer. startProxy starts the
 * proxy with an X-Test header, keeps the returned URL prefix and extracts its token, and proxied
 * builds the URL form the tests expect for a remote address. Responses are read through plain
 * HttpURLConnection, and @After stops the proxy and the server after each test. get and
 * assertRefused are reused by the torrent and transcoding tests.
 */
package com.milevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import example.CordovaHost;
import example.TestServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 5 and 9: proxy, proxying, stopProxy and getCookies through the host. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private final TestServer server = new TestServer();
    private CordovaHost host;
    /**
     * Token taken from the prefix by the latest startProxy, needed in every proxied URL.
     */
    private String token;

    public StatsTest() throws IOException {
    }

    @After
    public void stop() throws Exception {
        // Calls stopProxy even in tests that never started the proxy, so the next test can start
        // it again on port 8082.
        host.call("stopProxy", new JSONArray(), 5, null);
        server.close();
    }

    private String startProxy() throws Exception {
        host = new CordovaHost().start("Stats");
        List<PluginResult> results = host.call("proxy", new JSONArray("[{\"X-Test\":\"uno\"}]"), 10, null);
        String prefix = results.get(0).getStrMessage();
        // Takes the text between "token=" and the first '&'. For a prefix ending in
        // token=ab12&url=, this yields ab12.
        token = prefix.substring(prefix.indexOf("token=") + 6, prefix.indexOf('&'));
        return prefix;
    }

    static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) conn.setRequestProperty("Range", range);
        return conn;
    }

    static String body(HttpURLConnection conn) throws IOException {
        return new String(conn.getInputStream().readAllBytes());
    }

    private String proxied(String url) throws IOException {
        return "http://127.0.0.1:8082/proxy?token=" + token + "&url=" + URLEncoder.encode(url, "UTF-8");
    }

    @Test
    public void getCookiesAnswersTheWebViewCookies() throws Exception {
        host = new CordovaHost().start("Stats");
        CookieManager.getInstance().setCookie("http://localhost/", "sessione=abc");
        // il messaggio come arriva alla pagina
        assertEquals("\"sessione=abc\"", host.call("getCookies", new JSONArray("[\"http://localhost/\"]"), 5, r -> !r.isEmpty()).get(0).getMessage());
        // A URL that has no cookies must give an empty string, not null or an error.
        assertEquals("\"\"", host.call("getCookies", new JSONArray("[\"http://127.0.0.2/\"]"), 5, r -> !r.isEmpty()).get(0).getMessage());
    }

    @Test
    public void proxyRewritesPlaylistsAndPassesMediaThrough() throws Exception {
        // The prefix has a doubled slash before proxy and ends with url=, so an encoded URL can be
        // appended directly.
        assertTrue(startProxy().matches("http://127\\.0\\.0\\.1:8082//proxy\\?token=[0-9a-f]+&url="));
        // Relative URIs are resolved against the playlist's own location. For example,
        // audio/it.m3u8 under /hls/ becomes /hls/audio/it.m3u8. Both URI attributes and bare
        // variant lines must come back proxied.
        server.put("/hls/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Italiano\",URI=\"audio/it.m3u8\"\n"
                + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=9000,URI=\"iframe.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=80000,RESOLUTION=1280x720\n"
                + "video/v720.m3u8\n");
        // The variant mixes a key URI with "..", a relative segment with a .txt extension, and an
        // absolute segment URL.
        server.put("/hls/video/v720.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"../k.key\"\n"
                + "#EXTINF:4.0,\nseg0.txt\n#EXTINF:4.0,\n" + server.url("/hls/video/seg1.ts") + "\n");
        server.put("/hls/k.key", "0123456789abcdef").put("/hls/video/seg0.txt", "SEGMENTO0").put("/hls/video/seg1.ts", "SEGMENTO1")
                .put("/hls/video/seg+2.ts", "SEGMENTO2");

        String master = body(get(proxied(server.url("/hls/master.m3u8")), null));
        assertEquals("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Italiano\",URI=\"" + proxied(server.url("/hls/audio/it.m3u8")) + "\"\n"
                + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=9000,URI=\"" + proxied(server.url("/hls/iframe.m3u8")) + "\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=80000,RESOLUTION=1280x720\n"
                + proxied(server.url("/hls/video/v720.m3u8")) + "\n", master);
        assertEquals("uno", server.requests.get("/hls/master.m3u8").getFirst("X-Test"));

        String[] variant = body(get(proxied(server.url("/hls/video/v720.m3u8")), null)).split("\n");
        assertEquals("#EXT-X-KEY:METHOD=AES-128,URI=\"" + proxied(server.url("/hls/k.key")) + "\"", variant[1]);
        // A segment not ending in .ts is expected under /proxy/seg0.ts and is served with the
        // video/MP2T content type checked below.
        String txtSegment = "http://127.0.0.1:8082/proxy/seg0.ts?token=" + token + "&url=" + URLEncoder.encode(server.url("/hls/video/seg0.txt"), "UTF-8");
        assertEquals(txtSegment, variant[3]);
        assertEquals(proxied(server.url("/hls/video/seg1.ts")), variant[5]);

        assertEquals("0123456789abcdef", body(get(variant[1].split("\"")[1], null)));
        HttpURLConnection segment = get(txtSegment, null);
        assertEquals("video/MP2T", segment.getContentType());
        assertEquals("SEGMENTO0", body(segment));
        // The seg1 body SEGMENTO1 is 9 bytes long, and bytes 2 to 4 are G, M and E. The 206 answer
        // must therefore carry "bytes 2-4/9" and the body GME.
        HttpURLConnection range = get(variant[5], "bytes=2-4");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 2-4/9", range.getHeaderField("Content-Range"));
        assertEquals("GME", body(range));
        assertEquals("uno", server.requests.get("/hls/video/seg1.ts").getFirst("X-Test"));
        // il server remoto ignora il Range: la risposta resta 200, intera
        server.ranges = false;
        HttpURLConnection whole = get(variant[5], "bytes=2-4");
        assertEquals(200, whole.getResponseCode());
        assertNull(whole.getHeaderField("Content-Range"));
        assertEquals("SEGMENTO1", body(whole));
        // un '+' nell'URL arriva intatto
        assertEquals("SEGMENTO2", body(get(proxied(server.url("/hls/video/seg+2.ts")), null)));
    }

    @Test
    public void proxyAnswersErrorsAndServesTheTranscodedFile() throws Exception {
        startProxy();
        // A request without url gives 400 and one without token gives 403. stream_output.mkv gives
        // 404 until that file exists in the activity cache directory.
        assertEquals(400, get("http://127.0.0.1:8082/proxy", null).getResponseCode());
        server.put("/file.ts", "DATI");
        assertEquals(403, get("http://127.0.0.1:8082/proxy?url=" + URLEncoder.encode(server.url("/file.ts"), "UTF-8"), null).getResponseCode());
        assertEquals(404, get("http://127.0.0.1:8082/stream_output.mkv", null).getResponseCode());
        Files.write(new File(host.activity.getCacheDir(), "stream_output.mkv").toPath(), "MKV".getBytes());
        assertEquals("MKV", body(get("http://127.0.0.1:8082/stream_output.mkv", null)));
    }

    @Test
    public void proxyResolvesThroughTheGivenDnsOverHttps() throws Exception {
        startProxy();
        HttpServer doh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        doh.createContext("/dns-query", exchange -> {
            // The DoH GET carries the query as dns=<base64url>, so substring(4) skips "dns="
            // before decoding.
            byte[] answer = dnsAnswer(Base64.getUrlDecoder().decode(exchange.getRequestURI().getQuery().substring(4)));
            exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        doh.start();
        server.put("/file.ts", "DATI");
        String url = server.url("/file.ts").replace("127.0.0.1", "cdn.example.com");
        String dns = "http://127.0.0.1:" + doh.getAddress().getPort() + "/dns-query";
        assertEquals("DATI", body(get(proxied(url) + "&dns=" + URLEncoder.encode(dns, "UTF-8"), null)));
        doh.stop(0);
    }

    /** Answers an A question with 127.0.0.1 and any other with no record. */
    private static byte[] dnsAnswer(byte[] query) {
        // The DNS header is 12 bytes. The question name is a run of length-prefixed labels ending
        // in a zero byte, followed by a 2-byte type and a 2-byte class. For the name a.bc, end
        // moves 12, 14, 17, then stops on the zero at 17, and 17 + 5 = 22 lands just past the
        // question.
        int end = 12;
        while (query[end] != 0) end += query[end] + 1;
        end += 5;
        // query[end - 3] is the low byte of the question type, and 1 means an A record.
        boolean typeA = query[end - 3] == 1;
        ByteBuffer out = ByteBuffer.allocate(end + 16).put(query, 0, end);
        // The flags 0x8180 mark a response with recursion desired and available and no error.
        // Offset 6 holds the answer count.
        out.putShort(2, (short) 0x8180).putShort(6, (short) (typeA ? 1 : 0));
        // The answer points back to the name at offset 12 with 0xC00C, then gives type A, class
        // IN, a TTL of 60 s, a length of 4 and the address.
        if (typeA) out.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(new byte[] {127, 0, 0, 1});
        return Arrays.copyOf(out.array(), out.position());
    }

    @Test
    public void stopProxyStopsTheServer() throws Exception {
        startProxy();
        // stopProxy answers with a fixed text, and the port must then refuse connections.
        assertEquals("Transcodifica fermata e file eliminato", host.call("stopProxy", new JSONArray(), 5, null).get(0).getStrMessage());
        assertRefused("http://127.0.0.1:8082/proxy");
    }

    /**
     * Passes only when opening the connection throws an IOException, such as connection refused
     * once the server has stopped.
     */
    static void assertRefused(String url) {
        try {
            get(url, null).getResponseCode();
            throw new AssertionError("risponde ancora: " + url);
        } catch (IOException expected) {
        }
    }
}
