/*
 * Runs one FFmpegKit command at a time as a foreground service. It turns FFmpeg log lines carrying
 * time= into an FFMPEG_PROGRESS broadcast and notification text. onCreate must run first: it
 * creates the channel, registers the stop receiver, builds the notification and enters the
 * foreground. An ACTION_START intent then launches the command, taken from the intent or the
 * static cmd. Stopping can come from an ACTION_STOP intent, the notification's Arresta button or
 * onDestroy, and each path goes through stopSession. The static fields share the current session,
 * command, output file and timing with other classes in the process.
 */
package com.milevio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranscodingService extends Service {
    /**
     * Used both as a service intent action in onStartCommand and as the broadcast action caught by
     * stopReceiver.
     */
    public static final String ACTION_STOP = "com.milevio.STOP";
    public static final String ACTION_START = "com.milevio.START";

    /**
     * The same id is used by startForeground, every progress update and the final cancel, so each
     * call replaces one notification.
     */
    public static final int NOTIFICATION_ID = 1003;
    /**
     * Holds the current session. Each start replaces it, and stopSession cancels it and clears it
     * to null.
     */
    public static FFmpegSession session;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent stopPendingIntent;
    /**
     * Volatile because FFmpegKit callbacks run on other threads. It is cleared by stopSession, and
     * by the completion callback only when the finishing session is still the current one.
     */
    public static volatile boolean running = false;
    /**
     * Once set, log callbacks return at once, so the notification is not reposted after it has
     * been cancelled. It stays set for the life of this service instance.
     */
    private boolean stopRequested = false;
    /**
     * Used as the start point for the fallback throughput estimate when FFmpeg prints no speed=
     * value.
     */
    public static long startTimeMillis = 0;
    public static int durationSeconds = 0;
    public static File outputFile = null;
    /**
     * Fallback command, used when the start intent has no non-blank ffmpeg_cmd extra. It must be
     * set before the service is started.
     */
    public static String cmd = null;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TranscodingService", "\ud83d\udfe2 onCreate");
        // On Android O and later, the channel must exist before startForeground posts a
        // notification on it. This call also sets notificationManager, which is then assigned
        // again.
        createNotificationChannel();

        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps' broadcasts from reaching
        // the receiver. Older versions use the plain overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP));
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Crea l'intent pending per il tasto "Arresta"
        Intent stopIntent = new Intent(ACTION_STOP);
        // FLAG_IMMUTABLE is required by newer Android versions for PendingIntents. The
        // notification button sends this broadcast to stopReceiver.
        stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Crea la notifica iniziale
        notificationBuilder = new NotificationCompat.Builder(this, "transcode_channel_service_2")
                .setContentTitle("Conversione in tempo reale per Chromecast")
                .setContentText("Inizializzazione...")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .addAction(android.R.drawable.ic_delete, "Arresta", stopPendingIntent);
        // The service enters the foreground here, before any start command is handled.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TranscodingService", "\ud83d\udfe1 onStartCommand chiamato");

        // STOP ricevuto da Stats
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Log.d("TranscodingService", "Ricevuto stop da Stats \u2192 arresto pulito");
            stopRequested = true;
            stopSession();
            stopSelf();
            return START_REDELIVER_INTENT;
        }

        // A null intent or any other action does nothing. Returning START_REDELIVER_INTENT asks
        // the system to restart the service with the last delivered intent.
        if (intent == null || !ACTION_START.equals(intent.getAction())) {
            return START_REDELIVER_INTENT;
        }

        // Recupero comando FFmpeg
        String command = intent.getStringExtra("ffmpeg_cmd");
        if (command == null || command.trim().isEmpty()) {
            command = cmd;
            Log.w("TranscodingService", "\u26a0\ufe0f Comando preso da variabile statica");
        } else {
            Log.d("TranscodingService", "\u2705 Comando preso da Intent");
        }

        // With no command from either source, the error is shown in the notification and the
        // service stops without asking to be restarted.
        if (command == null || command.trim().isEmpty()) {
            Log.e("TranscodingService", "\u274c Comando FFmpeg non disponibile n\u00e9 da Intent n\u00e9 da variabile statica!");
            notificationBuilder.setContentText("Errore: comando non disponibile");
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            stopSelf();
            return START_NOT_STICKY;
        }

        // Leggi extra
        if (intent.hasExtra("output_file")) {
            // Each static is overwritten only when its extra is present, so values from an earlier
            // start carry over otherwise.
            outputFile = new File(intent.getStringExtra("output_file"));
        }
        if (intent.hasExtra("duration_seconds")) {
            durationSeconds = intent.getIntExtra("duration_seconds", 0);
        }
        if (intent.hasExtra("start_time_millis")) {
            startTimeMillis = intent.getLongExtra("start_time_millis", System.currentTimeMillis());
        }

        // Esegui FFmpeg
        Log.d("TranscodingService", "\ud83d\udd35 Esecuzione comando FFmpeg...");
        // Una sessione precedente ancora attiva viene annullata; la sua fine non tocca running
        if (session != null) session.cancel();
        // executeAsync returns at once. The arguments are a completion callback, a log callback
        // and no statistics callback. The completion check compares against the static field when
        // the callback fires, so after stopSession sets it to null, a late completion changes
        // nothing.
        session = FFmpegKit.executeAsync(
                command,
                s -> { if (s == session) running = false; },
                log -> {
                    if (stopRequested) return;
                    String msg = log.getMessage();
                    Log.d("FFmpeg", msg);

                    // Only FFmpeg's periodic status lines contain time=, so other log lines just
                    // go to logcat.
                    if (msg.contains("time=")) {
                        // Parse tempo
                        Pattern timePattern = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.?\\d*)");
                        Matcher timeMatcher = timePattern.matcher(msg);

                        int processedSeconds = 0;
                        if (timeMatcher.find()) {
                            int hours = Integer.parseInt(timeMatcher.group(1));
                            int minutes = Integer.parseInt(timeMatcher.group(2));
                            float sec = Float.parseFloat(timeMatcher.group(3));
                            // Example: time=00:01:05.50 gives 0*3600 + 1*60 + 5 = 65 seconds, with
                            // the fraction truncated.
                            processedSeconds = hours * 3600 + minutes * 60 + (int) sec;
                        }

                        // Parse size
                        float mb = 0;
                        Pattern sizePattern = Pattern.compile("size=\\s*(\\d+\\.?\\d*)kB");
                        Matcher sizeMatcher = sizePattern.matcher(msg);
                        if (sizeMatcher.find()) {
                            // Example: size=2048kB gives 2048 / 1024 = 2.0 MB. Without a size
                            // match, mb stays 0.
                            mb = Float.parseFloat(sizeMatcher.group(1)) / 1024f;
                        }

                        // Parse speed
                        float elapsedSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000f;
                        String speed;
                        Pattern speedPattern = Pattern.compile("speed=\\s*([\\d\\.]+)x");
                        Matcher speedMatcher = speedPattern.matcher(msg);
                        // Example: speed=1.5x gives "1.5x". Otherwise the average since
                        // startTimeMillis is used: 3 MB over 2 s gives "1.50 MB/s", and 0.5 MB
                        // over 1 s gives 512, shown as "512 KB/s".
                        if (speedMatcher.find()) {
                            speed = speedMatcher.group(1) + "x";
                        } else {
                            float mbPerSecond = (elapsedSeconds > 0) ? (mb / elapsedSeconds) : 0;
                            if (mbPerSecond >= 1f) {
                                speed = String.format(Locale.US, "%.2f MB/s", mbPerSecond);
                            } else {
                                speed = String.format(Locale.US, "%.0f KB/s", mbPerSecond * 1024);
                            }
                        }

                        // Invia broadcast a Stats per progress
                        Intent i = new Intent("FFMPEG_PROGRESS");
                        i.putExtra("mb", mb);
                        i.putExtra("speed", speed);
                        // An implicit broadcast carrying mb as a float and speed as a String.
                        sendBroadcast(i);

                        // Aggiorna notifica
                        String notifText = String.format(Locale.US,
                                "Convertiti: %.1f MB  |  Velocit\u00e0: %s",
                                mb, speed);
                        notificationBuilder.setContentText(notifText);
                        // With setOnlyAlertOnce, these frequent updates replace the text without
                        // alerting again.
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    }
                },
                null
        );

        return START_REDELIVER_INTENT;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id given to the notification builder in onCreate.
            String channelId = "transcode_channel_service_2";
            String channelName = "Transcodifica";
            NotificationChannel serviceChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
            );
            serviceChannel.setDescription("Notifica per la transcodifica live dei video");
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(serviceChannel);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    /**
     * Static so other classes can stop the session without a service instance. It can be called
     * repeatedly: with no session, it only clears running.
     */
    public static void stopSession() {
        if (session != null) {
            session.cancel();
            session = null;
        }
        running = false;
    }

    // Ricevitore per l'azione "Arresta"
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STOP.equals(intent.getAction())) {
                Log.d("TranscodingService", "\ud83d\udfe5 Arresta premuto nella notifica");
                // The flag is set before cancelling so that log callbacks still in flight stop
                // updating the notification. Errors from Stats are caught so the notification is
                // still cancelled afterwards.
                stopRequested = true;
                stopSession();
                stopSelf();
               try {
                    Stats stats = Stats.getInstance();
                    if (stats != null) {
                        stats.stopProxyAndTranscodingService(true);
                    }
                } catch (Exception e) {
                    Log.e("TranscodingService", "Errore arresto proxy: " + e.getMessage());
                }
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Stopping the session here keeps FFmpeg from
        // outliving the service.
        unregisterReceiver(stopReceiver);
        stopSession();
        Log.w("TranscodingService", "\u26a0\ufe0f Servizio distrutto da Android");

    }}
