/*
 * Runs the Download plug-in inside a CordovaHost against a local TestServer and checks what the
 * service pass finally reports. download calls the plug-in with an X-Token header, folder video,
 * the id and a title, and expects the immediate "download avviato" answer. It then pumps the host
 * until a message appears under the DownloadCallback log tag and returns that message.
 */
package com.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import example.CordovaHost;
import example.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 10: the Download plug-in hands the job to DownloadService, which downloads the file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final TestServer server = new TestServer();

    public DownloadTest() throws Exception {
    }

    @After
    public void close() {
        server.close();
    }

    private String download(String path, String id) throws Exception {
        CordovaHost host = new CordovaHost().start("Download");
        JSONArray args = new JSONArray().put(server.url(path)).put("film.mp4").put(new JSONObject("{\"X-Token\":\"abc\"}"))
                .put("video").put(id).put("Il mio film");
        assertEquals(id + ": download avviato", host.call("download", args, 5, null).get(0).getStrMessage());
        host.pump(() -> logged() != null, 20);
        return logged();
    }

    private static String logged() {
        // Returns the first DownloadCallback message, or null while none has been logged, which is
        // the condition the pump waits on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DownloadCallback")) return item.msg;
        return null;
    }

    @Test
    public void downloadArrivesWholeInTheFolder() throws Exception {
        // 300 000 random bytes from a fixed seed give a body that is the same on every run and
        // that a truncated copy would not match.
        byte[] data = new byte[300_000];
        new Random(1).nextBytes(data);
        server.files.put("/film.mp4", data);
        String message = download("/film.mp4", "42");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "video/film.mp4");
        assertEquals("Success: 42: " + file.getAbsolutePath(), message);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The X-Token header shows that the headers object passed at index 2 reaches the remote
        // request.
        assertEquals("abc", server.requests.get("/film.mp4").getFirst("X-Token"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The title passed at index 5 must appear in the notification posted under id 1001.
        Notification notification = shadowOf(manager).getNotification(1001);
        assertEquals("Il mio film", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void missingFileLogsTheErrorAndLeavesNothing() throws Exception {
        assertEquals("Error: 7: errore HTTP 404", download("/assente.mp4", "7"));
        // A 404 stops the job before the file is opened, so the target path must not exist.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "video/film.mp4").exists());
    }
}
