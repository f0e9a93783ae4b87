/*
 * Checks getStreamingUrl on HLS sources that ffmpeg generates once for the class, served by a
 * static TestServer. It reads what TranscodingService exposes statically, cmd and session, to see
 * which streams were picked and whether a session is live. stream starts Stats and the proxy with
 * a header value containing quotes, then collects results until the newest message contains the
 * given text. Every test ends with stopProxy in @After.
 */
package com.milevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import example.CordovaHost;
import example.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3, 4 and 5: getStreamingUrl with TranscodingService, stop from the notification, stopProxy. */
@RunWith(RobolectricTestRunner.class)
public class TranscodingTest {
    private static TestServer server;
    private CordovaHost host;

    /** Makes 150 s of noisy video and audio as HLS with the same ffmpeg, served under /tv/. */
    @BeforeClass
    public static void makeStream() throws Exception {
        server = new TestServer();
        File dir = Files.createTempDirectory("hls").toFile();
        // The video is a 160x90 test pattern at 10 fps with temporal noise, cut into 10 s segments
        // v0.ts, v1.ts and so on. A list size of 0 keeps every segment in v.m3u8.
        ffmpeg(dir, "-f lavfi -i testsrc2=s=160x90:r=10,noise=alls=80:allf=t -t 150 -c:v libopenh264 -b:v 150k -g 20 "
                + "-f hls -hls_time 10 -hls_list_size 0 -hls_segment_filename v%d.ts v.m3u8");
        // The audio is 150 s of noise in AAC, segmented like the video into a0.ts and onward under
        // a.m3u8.
        ffmpeg(dir, "-f lavfi -i anoisesrc=d=150:a=0.3 -c:a aac -b:a 96k -f hls -hls_time 10 -hls_list_size 0 "
                + "-hls_segment_filename a%d.ts a.m3u8");
        for (File file : dir.listFiles()) server.files.put("/tv/" + file.getName(), Files.readAllBytes(file.toPath()));
        String audio = new String(server.files.get("/tv/a.m3u8"));
        // The en and es playlists reuse the Italian audio playlist, so every track resolves to
        // real segments. Which track was chosen shows only in the URL inside cmd.
        server.put("/tv/en.m3u8", audio).put("/tv/es.m3u8", audio);
        // stream.m3u8 offers a 720p variant and an Italian track. small.m3u8 offers neither, which
        // exercises the fallback to the first of each.
        server.put("/tv/stream.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Italiano\",LANGUAGE=\"it\",URI=\"a.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=60000,RESOLUTION=320x180,AUDIO=\"aud\"\nv.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=60000,RESOLUTION=1280x720,AUDIO=\"aud\"\nv.m3u8?hd\n");
        server.put("/tv/small.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Spanish\",LANGUAGE=\"es\",URI=\"es.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=60000,RESOLUTION=320x180,AUDIO=\"aud\"\nv.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=60000,RESOLUTION=640x360,AUDIO=\"aud\"\nv.m3u8?sd\n");
        server.put("/tv/page.html", "<html></html>");
        // broken.m3u8 leads to gone.m3u8, whose only segment gone0.ts is never served.
        server.put("/tv/broken.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=60000\ngone.m3u8\n");
        server.put("/tv/gone.m3u8", "#EXTM3U\n#EXTINF:10.0,\ngone0.ts\n#EXT-X-ENDLIST\n");
    }

    private static void ffmpeg(File dir, String args) throws Exception {
        // Loader.load extracts the bundled ffmpeg binary and returns its path. LD_LIBRARY_PATH
        // points at its folder so the binary finds the shared libraries placed beside it.
        String program = org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        ProcessBuilder builder = new ProcessBuilder(program, "-v", "error", "-y");
        // The arguments are split on single spaces, so no argument passed here can itself contain
        // a space.
        builder.command().addAll(Arrays.asList(args.split(" ")));
        builder.environment().put("LD_LIBRARY_PATH", new File(program).getParent());
        // Runs ffmpeg in the output folder, so relative segment names land there, and requires
        // exit code 0.
        assertEquals(0, builder.directory(dir).inheritIO().start().waitFor());
    }

    @After
    public void stop() throws Exception {
        host.call("stopProxy", new JSONArray(), 5, null);
    }

    private List<PluginResult> stream(String path, long seconds, String until) throws Exception {
        host = new CordovaHost().start("Stats");
        host.call("proxy", new JSONArray("[{\"X-Test\":\"uno \\\"due\\\"\"}]"), 10, null);
        // The arguments are the URL, 0 and false. The predicate keeps collecting until the newest
        // result contains until: ".mkv" waits for the final URL, and "transcoding" waits for the
        // first progress message.
        return host.call("getStreamingUrl", new JSONArray().put(server.url(path)).put(0).put(false), seconds,
                r -> r.size() > 0 && r.get(r.size() - 1).getMessage().contains(until));
    }

    @Test
    public void getStreamingUrlTranscodesHlsIntoMatroska() throws Exception {
        List<PluginResult> results = stream("/tv/stream.m3u8", 120, ".mkv");
        String url = results.get(results.size() - 1).getStrMessage();
        assertEquals("http://127.0.0.1:8082/stream_output.mkv", url);
        // The first progress message is all zeros with estimatedTime "?", while the message just
        // before the URL must show real progress.
        assertEquals("{\"mb\":0,\"percent\":0,\"speed\":0,\"estimatedTime\":\"?\",\"type\":\"transcoding\"}", results.get(0).getMessage());
        JSONObject progress = new JSONObject(results.get(results.size() - 2).getMessage());
        assertTrue(progress.getDouble("mb") > 0);
        assertTrue(progress.getInt("percent") > 0 && progress.getInt("percent") <= 100);
        assertTrue(progress.getString("speed").matches("[0-9.]+x"));
        assertTrue(progress.getString("estimatedTime").matches("\\d+m \\d\\ds|\\d+s|--"));
        for (PluginResult result : results) assertTrue(result.getKeepCallback());

        // variante >= 720p, traccia audio italiana, header arrivati intatti a ogni richiesta di ffmpeg
        assertTrue(TranscodingService.cmd.contains("-map 0:v:1 -map 1:a:0"));
        assertTrue(TranscodingService.cmd.contains("-i \"" + server.url("/tv/a.m3u8") + "\""));
        assertEquals("uno \"due\"", server.requests.get("/tv/a0.ts").getFirst("X-Test"));
        assertEquals("uno \"due\"", server.requests.get("/tv/v0.ts").getFirst("X-Test"));

        // A Matroska file starts with the EBML magic bytes 1A 45 DF A3. The first 4 KiB must also
        // hold the H.264 and AAC codec IDs.
        byte[] mkv = StatsTest.get(url, null).getInputStream().readNBytes(4096);
        assertArrayEquals(new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}, Arrays.copyOf(mkv, 4));
        // ISO-8859-1 maps every byte to one char, so the codec IDs can be searched for in binary
        // data.
        String header = new String(mkv, "ISO-8859-1");
        assertTrue(header.contains("V_MPEG4/ISO/AVC") && header.contains("A_AAC"));

        File output = new File(host.activity.getCacheDir(), "stream_output.mkv");
        assertTrue(output.exists());
        // stopProxy must also delete the output file and clear the session.
        host.call("stopProxy", new JSONArray(), 5, null);
        assertFalse(output.exists());
        assertNull(TranscodingService.session);
    }

    @Test
    public void getStreamingUrlAnswersErrorsOrTheUrlOfAnythingElse() throws Exception {
        host = new CordovaHost().start("Stats");
        JSONArray page = new JSONArray().put(server.url("/tv/page.html")).put(0).put(false);
        // Before the proxy starts, the answer is the "Proxy non avviato" text. Afterwards, a URL
        // that is not a playlist comes back unchanged.
        assertEquals("Proxy non avviato", host.call("getStreamingUrl", page, 10, r -> !r.isEmpty()).get(0).getStrMessage());
        host.call("proxy", new JSONArray("[{\"X-Test\":\"uno\"}]"), 10, null);
        assertEquals(server.url("/tv/page.html"), host.call("getStreamingUrl", page, 10, r -> !r.isEmpty()).get(0).getStrMessage());
        // ffmpeg non trova i segmenti: l'attesa del file finisce con un errore
        List<PluginResult> results = host.call("getStreamingUrl", new JSONArray().put(server.url("/tv/broken.m3u8")).put(0).put(false), 30, r -> r.size() > 1);
        // The first result is the starting progress message, and the second must be the error.
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());
    }

    @Test
    public void arrestaInTheNotificationStopsTranscodingAndProxy() throws Exception {
        stream("/tv/small.m3u8", 30, "transcoding");
        // Waits for the service to publish its session before cmd is read.
        host.pump(() -> TranscodingService.session != null, 30);
        // nessuna variante >= 720p: la prima; nessuna traccia italiana: la prima
        assertTrue(TranscodingService.cmd.contains("-map 0:v:0 -map 1:a:0"));
        assertTrue(TranscodingService.cmd.contains("-i \"" + server.url("/tv/en.m3u8") + "\""));

        TranscodingService service = (TranscodingService) host.service(TranscodingService.class);
        // Sends the PendingIntent of the first action on the foreground notification, as tapping
        // "Arresta" would.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        // The service must stop itself, clear the session and shut the proxy, so port 8082 then
        // refuses connections.
        host.pump(() -> host.service(TranscodingService.class) == null, 10);
        assertNull(host.service(TranscodingService.class));
        assertNull(TranscodingService.session);
        StatsTest.assertRefused("http://127.0.0.1:8082/proxy");
    }
}
