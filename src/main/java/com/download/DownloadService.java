/*
 * Runs downloads in a foreground service. onCreate registers the notification channel and posts an
 * ongoing notification, then each START intent's JSON array from the "data" extra gets true at
 * index 6. The inner runner passes that array, a log-only callback and a new single-thread
 * executor to Download.runDownloadBlock. The return flags ask the system to restart the service
 * and redeliver the intent after the process is killed.
 */
package com.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class DownloadService extends Service {
    public static final String ACTION_START = "com.download.START";
    public static final String EXTRA_DATA = "data";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground posts a notification on its id on
        // Android 8 and later.
        createNotificationChannel();

        // Crea la notifica iniziale del servizio in primo piano
        Notification notification = new NotificationCompat.Builder(this, "veeziedownload_high_service")
            .setContentTitle("Download")
            .setContentText("Inizializzazione in corso...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build();
        // Promotes the service with the fixed notification id 1001 once per service instance,
        // before any start command is handled.
        startForeground(1001, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            String jsonArgs = intent.getStringExtra(EXTRA_DATA);
            if (jsonArgs != null) {
                try {
                    JSONArray action = new JSONArray(jsonArgs);
                    // Imposta a true l'elemento in posizione 6 (o lo aggiunge in coda)
                    if(action.length() > 6) {
                        action.put(6, true);
                    } else {
                        action.put(true);
                    }

                    DownloadTaskRunner downloadTaskRunner = new DownloadTaskRunner();
                    // Each start command creates its own single-thread executor for the runner, shut
                    // down once the runner has handed it its one task.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    // The application context is passed rather than the service, so the download
                    // and callback do not keep a reference to this service.
                    downloadTaskRunner.run(getApplicationContext(), action,
                            DownloadBroadcastCallbackContext.create(getApplicationContext()), executor);
                    // shutdown neither waits nor cancels: tasks the runner already submitted still
                    // run, and the thread ends once they finish.
                    executor.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Riconsegna l'Intent se il processo viene terminato
        return START_REDELIVER_INTENT | START_STICKY;
    }

    /**
     * Channels exist only from API 26; on older versions the compat builder ignores the channel
     * id.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "veeziedownload_high_service",
                    "Download notifiche",
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    // Esegue il download con il contesto dell'applicazione impostato manualmente
    public class DownloadTaskRunner {
        /**
         * The context is set before runDownloadBlock runs; exceptions from either call propagate
         * to the catch in onStartCommand.
         */
        public void run(Context context, JSONArray data, CallbackContext callbackContext, Executor executor) throws JSONException {
            Download dl = new Download();
            dl.setManualContext(context);
            dl.runDownloadBlock(data, callbackContext, executor);
        }
    }
}
