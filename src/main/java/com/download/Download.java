/*
 * Splits a download into two passes over the same argument array. In the first pass, without a
 * true flag at index 6, the plug-in only hands the serialized array to DownloadService and answers
 * at once. In the second pass, with the flag, it fetches the URL on the given executor, writes the
 * body into the app's files directory and answers with the absolute path or an error, each
 * prefixed by the request id. setManualContext lets a caller that has no Cordova activity supply
 * the Context used for both the intent and the files directory.
 */
package com.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.Executor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plug-in "Download": la pagina passa [url, fileName, headers, folder, id, title]. Il download vero
 * avviene in DownloadService, che richiama runDownloadBlock con true in posizione 6.
 */
public class Download extends CordovaPlugin {
    private Context manualContext;

    public void setManualContext(Context context) {
        this.manualContext = context;
    }

    private Context getContext() {
        return manualContext != null ? manualContext : cordova.getContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("download")) {
            runDownloadBlock(args, callbackContext, cordova.getThreadPool());
            return true;
        }
        return false;
    }

    /**
     * Indices 0, 1 and 4 are required, and getString throws JSONException when any is missing. The
     * headers, folder and title are optional, and the title falls back to the file name.
     */
    public void runDownloadBlock(JSONArray data, CallbackContext callbackContext, Executor executor) throws JSONException {
        String url = data.getString(0);
        String fileName = data.getString(1);
        JSONObject headers = data.optJSONObject(2);
        String folder = data.optString(3, "");
        String id = data.getString(4);
        String title = data.optString(5, fileName);

        // On this path success is sent before any byte is fetched, so a later HTTP or I/O failure
        // can only be reported through the callback of the second pass.
        if (!data.optBoolean(6, false)) {
            // Affida il download al servizio in primo piano
            Context context = getContext();
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(DownloadService.ACTION_START);
            intent.putExtra(DownloadService.EXTRA_DATA, data.toString());
            // From API 26 onward, a service started in the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            callbackContext.success(id + ": download avviato");
            return;
        }

        executor.execute(() -> {
            Context context = getContext();
            // An empty folder writes straight into getFilesDir. For example, folder "video" with
            // fileName "film.mp4" gives filesDir/video/film.mp4.
            File dir = folder.isEmpty() ? context.getFilesDir() : new File(context.getFilesDir(), folder);
            File target = new File(dir, fileName);
            try {
                // The result of mkdirs is ignored. If the directory cannot be made, the
                // FileOutputStream below fails and the catch reports the error.
                dir.mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) {
                    for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        conn.setRequestProperty(key, headers.getString(key));
                    }
                }
                int code = conn.getResponseCode();
                // A non-2xx code ends the job before the notification is shown and before the
                // target file is opened, so nothing is written to disk.
                if (code < 200 || code >= 300) {
                    callbackContext.error(id + ": errore HTTP " + code);
                    return;
                }
                showNotification(context, title);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
                Log.d("Download", "Download completato: " + target.getAbsolutePath());
                callbackContext.success(id + ": " + target.getAbsolutePath());
            } catch (Exception e) {
                // Deletes whatever was partly written so that a failed transfer leaves no
                // truncated file. The exception message becomes the error text after the id.
                target.delete();
                callbackContext.error(id + ": " + e.getMessage());
            }
        });
    }

    // Mostra il titolo nella notifica del servizio mentre il file viene scaricato
    private void showNotification(Context context, String title) {
        // The id is fixed at 1001, so each new download replaces the previous notification instead
        // of adding another. Because the notification is ongoing, the user cannot swipe it away.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1001, new NotificationCompat.Builder(context, "veeziedownload_high_service")
                .setContentTitle(title)
                .setContentText("Download in corso...")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }
}
