/*
 * Exposes native media helpers to JavaScript through Cordova: it launches a torrent player
 * activity, lists the files of a remote torrent, reads WebView cookies, runs a local HTTP proxy
 * that adds custom headers, and transcodes HLS streams with FFmpeg into a cache file. execute
 * dispatches on the action name. For getStreamingUrl, a background thread probes the playlist for
 * its duration, an audio track and a video variant, then registers a receiver that turns
 * FFMPEG_PROGRESS broadcasts into keep-alive progress results. It then starts TranscodingService
 * and polls the output file until it reaches a preload threshold. Calls share state: proxyServer
 * must exist before getStreamingUrl, inputUrl is reused for "last", and
 * stopProxyAndTranscodingService tears everything down.
 */
package com.milevio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import com.github.se_bastiaan.torrentstreamserver.TorrentStreamServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.libtorrent4j.FileStorage;
import org.libtorrent4j.TorrentInfo;

/**
 * pluginInitialize stores the instance in a static field, so getInstance returns the most recently
 * initialized plugin, or null before any initialization.
 */
public class Stats extends CordovaPlugin {
    /**
     * The same code is used to close a previous player activity, to start a new one and to match
     * the result in onActivityResult.
     */
    public final int REQUEST_CODE = 1000;
    private static Stats instance;
    /**
     * The playTorrent action does not use this field; stopTorrentServer fetches the singleton
     * again before stopping it.
     */
    private TorrentStreamServer torrentStreamServer = TorrentStreamServer.getInstance();

    /**
     * Holds the context of the latest playTorrent call. A later call replaces it, so only the
     * newest caller receives the activity result.
     */
    private CallbackContext callback = null;
    /**
     * Upper bound on the queue that getSmoothedSpeed averages; the oldest sample is dropped once
     * 20 are held.
     */
    private static final int SPEED_WINDOW = 20; // numero di campioni da considerare
    /**
     * Age limit for samples in downloadHistory when the receiver computes the average write speed.
     */
    private static final int DOWNLOAD_AVG_WINDOW_SEC = 20; // secondi da considerare per la media
    /**
     * At most one receiver is registered at a time. Each getStreamingUrl call unregisters the
     * previous one before registering its own.
     */
    private BroadcastReceiver ffmpegReceiver;
    /**
     * The proxy URL and the final stream URL are both built on this fixed port.
     */
    private final int proxyPort = 8082;
    private ProxyServer proxyServer;

    /**
     * Timestamped cumulative output sizes taken from progress broadcasts. Its first and last
     * entries give the average MB/s used for the ETA.
     */
    private final LinkedList<DownloadSample> downloadHistory = new LinkedList<>();
    /**
     * Reset to 0 when a transcoding starts, so that the reported percent never goes backwards
     * within a session.
     */
    private int lastPercent = 0;
    /**
     * Last URL given to getStreamingUrl; passing "last" reuses it, for example to seek again in
     * the same stream.
     */
    private String inputUrl;
    private final Queue<Float> recentSpeeds = new LinkedList<Float>();

    /**
     * One progress sample: wall-clock time in milliseconds and the reported size in MB, converted
     * to bytes.
     */
    static class DownloadSample {
        long timeMs;
        long bytes;
        DownloadSample(long timeMs, long bytes) {
            this.timeMs = timeMs;
            this.bytes = bytes;
        }
    }

    @Override
    protected void pluginInitialize() {
        instance = this;
    }

    public static Stats getInstance() {
        return instance;
    }

    /**
     * Downloads a .torrent over HTTP GET with redirects enabled and decodes it. A status other
     * than 200 gives null, while connection and decoding exceptions go to the caller.
     */
    public TorrentInfo getTorrentInfo(String url) throws Exception {
        URL torrentUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) torrentUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        conn.connect();

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream in = conn.getInputStream()) {
                byte[] torrentBytes = readAllBytes(in);
                return TorrentInfo.bdecode(torrentBytes);
            }
        }
        return null;
    }


    /**
     * Copies the stream in 4096-byte chunks until read returns -1, so the whole torrent is held in
     * memory before decoding.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] temp = new byte[4096];
        int bytesRead;
        while ((bytesRead = in.read(temp, 0, temp.length)) != -1) {
            buffer.write(temp, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("playTorrent")) {
            // Closes any player activity still open from an earlier playTorrent before a new one
            // is started.
            this.cordova.getActivity().finishActivity(REQUEST_CODE);
            String torrentUrl = data.getString(0);
            String nameTorrent = data.getString(1);
            String image = data.getString(2);
            String title = data.getString(3);
            // The file index defaults to 2 when the fifth argument is missing or not a number.
            int fileIndex = data.optInt(4, 2);

            Intent i = new Intent(cordova.getActivity().getApplicationContext(), TorrentLoader.class);
            Bundle b = new Bundle();
            b.putString("url", torrentUrl);
            b.putString("path", nameTorrent);
            b.putString("img", image);
            b.putString("title", title);
            b.putInt("fileIndex", fileIndex);
            i.putExtras(b);

            // The context is stored and this plugin is registered as the result callback, so
            // onActivityResult can answer the caller once TorrentLoader finishes.
            callback = callbackContext;
            cordova.setActivityResultCallback(this);

            cordova.getActivity().startActivityForResult(i, REQUEST_CODE);
            return true;
        } else if (action.equals("getTorrentFiles")) {
            final String torrentUrl = data.getString(0);

            // The torrent download blocks, so it runs on Cordova's thread pool; the callback is
            // answered from that thread.
            this.cordova.getThreadPool().execute(() -> {
                try {
                    TorrentInfo info = getTorrentInfo(torrentUrl);
                    if (info == null) {
                        callbackContext.error("Impossibile ottenere info dal torrent");
                        return;
                    }
                    FileStorage files = info.files();
                    JSONArray list = new JSONArray();
                    // Position i in the returned array matches file i of the torrent's file
                    // storage.
                    for (int i = 0; i < files.numFiles(); i++) {
                        JSONObject obj = new JSONObject();
                        obj.put("name", files.fileName(i));
                        obj.put("size", files.fileSize(i));
                        list.put(obj);
                    }
                    callbackContext.success(list);
                } catch (Exception e) {
                    callbackContext.error("Errore: " + e.getMessage());
                }
            });
            return true;
        } else if (action.equals("stopTorrentServer")) {
            torrentStreamServer = TorrentStreamServer.getInstance();
            torrentStreamServer.stopTorrentStream();
            return true;
        } else if (action.equals("getCookies")) {
            String url = data.getString(0);
            PluginResult result;
            String cookies = "";
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                cookies = cookieManager.getCookie(url);
            } catch (Exception e) {
                cookies = "";
            }
            result = new PluginResult(PluginResult.Status.OK, cookies);
            // The callback is kept open after this one result.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        } else if (action.equals("proxy")) {
            JSONObject headersJson = data.getJSONObject(0);

            // Every header value is read as a string and copied into a plain map for the proxy.
            Map<String, String> headers = new HashMap<>();
            JSONArray names = headersJson.names();
            for (int i = 0; i < names.length(); i++) {
                String key = names.getString(i);
                String value = headersJson.getString(key);
                headers.put(key, value);
            }

            // The proxy is created only once. Later calls replace its headers and IP, while the
            // token stays with the running instance.
            if (proxyServer == null) {
                proxyServer = new ProxyServer(proxyPort, cordova.getContext());
                try {
                    // If the port cannot be bound, the code waits one second and tries once more
                    // with a new instance. A second failure clears the field so the next call
                    // starts fresh.
                    proxyServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
                } catch (IOException e) {
                    // Aspetta e riprova una volta
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {}

                    proxyServer = new ProxyServer(proxyPort, cordova.getContext());
                    try {
                        proxyServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
                    } catch (IOException e2) {
                        proxyServer = null;
                        callbackContext.error("Impossibile avviare il proxy: " + e2.getMessage());
                        return true;
                    }                }
            }

            proxyServer.setCustomHeaders(headers);
            String ipAddress = getLocalIpAddress(cordova.getContext());
            proxyServer.setServerIp(ipAddress);
            String proxyUrl = "http://" + ipAddress + ":" + proxyPort + "/";
            // The caller appends the target URL after "url="; the token comes from the running
            // proxy instance.
            callbackContext.success(proxyUrl + "/proxy?token=" + proxyServer.getToken() + "&url=");
            return true;
        } else if (action.equals("stopProxy")) {
            stopProxyAndTranscodingService(false);
            callbackContext.success("Transcodifica fermata e file eliminato");
            return true;
        } else if (action.equals("getStreamingUrl")) {
            // Arguments: a stream URL or "last", a start offset in seconds, and an optional flag
            // for fragmented MP4 output.
            String streamingUrl = data.getString(0);
            int seek = data.getInt(1);
            boolean movFlags = data.optBoolean(2, false);
            // The custom headers used to probe and transcode the stream are read from the running
            // proxy, so a proxy must already exist.
            if (proxyServer == null) {
                callbackContext.error("Proxy non avviato");
                return true;
            }
            Map<String, String> customHeaders = proxyServer.getCustomHeaders();

            if (!streamingUrl.equals("last")) {
                inputUrl = streamingUrl;
            }
            // Probing the playlists, building the command and waiting for the file all block, so
            // they run on a new thread; execute returns at once.
            new Thread(() -> {

            // A negative duration covers a non-HLS input, a playlist without variant entries or a
            // failed probe. In each case the URL is returned unchanged and nothing is transcoded.
            int duration = getDurationFromHLS(inputUrl, customHeaders);
            if (duration < 0) {
                Log.w("ProxyPlugin", "Input non HLS, restituisco direttamente URL: " + inputUrl);
                cordova.getActivity().runOnUiThread(() -> {
                    callbackContext.success(inputUrl);
                });
                return;
            }

                File outputFile = new File(cordova.getContext().getCacheDir(), "stream_output.mkv");
                // The previous session is stopped before its output file is deleted, so the old
                // FFmpeg run does not keep writing the same path.
                TranscodingService.stopSession(); // Ferma servizio precedente

                if (outputFile.exists()) {
                    outputFile.delete();
                }

            String audioTrackUrl = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(inputUrl).openConnection();
                for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
                conn.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String baseForAudio = inputUrl.substring(0, inputUrl.lastIndexOf("/") + 1);

                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#EXT-X-MEDIA") && line.contains("TYPE=AUDIO") && line.contains("URI=\"")) {
                        int uriStart = line.indexOf("URI=\"") + 5;
                        int uriEnd = line.indexOf("\"", uriStart);
                        if (uriStart > 0 && uriEnd > uriStart) {
                            String uri = line.substring(uriStart, uriEnd);
                            if (!uri.startsWith("http")) uri = baseForAudio + uri;

                            // Preferisci audio italiano
                            if (line.contains("LANGUAGE=\"it") || line.contains("NAME=\"Italian") || line.contains("NAME=\"italian")) {
                                audioTrackUrl = uri;
                                // An Italian track ends the scan at once; otherwise the first
                                // audio track found is kept.
                                break;
                            }

                            // Altrimenti prendi il primo
                            if (audioTrackUrl == null) {
                                audioTrackUrl = uri;
                            }
                        }
                    }
                }
                reader.close();
            } catch (Exception e) {
                // On failure audioTrackUrl stays null, which selects the single-input command
                // below.
                Log.e("ProxyPlugin", "Errore analisi tracce audio: " + e.getMessage());
            }

                // Sends an initial zero-progress message, typed as transcoding, before FFmpeg
                // reports anything, and resets lastPercent for the new session.
                JSONObject waitingMsg = new JSONObject();
                try {
                    lastPercent = 0;
                    waitingMsg.put("mb", 0);
                    waitingMsg.put("percent", 0);
                    waitingMsg.put("speed", 0);
                    waitingMsg.put("estimatedTime", "?");
                    waitingMsg.put("type", "transcoding");
                    PluginResult waitingResult = new PluginResult(PluginResult.Status.OK, waitingMsg);
                    waitingResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(waitingResult);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                int numCores = Runtime.getRuntime().availableProcessors();

            // If no variant is found or parsing fails, this gives index 0 with bitrate 0.
            VariantSelection best = resolveBestVideoStreamIndexByHeight(inputUrl, customHeaders);
                int bitrateVideoKbps = best.bitrateKbps;
                int bitrateAudioKbps = 128;
                // soglia iniziale pari a 60s di contenuto, aggiornata dinamicamente dal progresso
                final long[] preloadThresholdBytes = {calculatePreloadBytes(60, bitrateVideoKbps, bitrateAudioKbps)};
                // Rimuovi receiver precedente
                if (ffmpegReceiver != null) {
                    // Unregistering a receiver that is already gone throws, so that error is
                    // ignored.
                    try { cordova.getContext().unregisterReceiver(ffmpegReceiver); } catch (Exception ignored) {}
                }
                // Each FFMPEG_PROGRESS broadcast carries the output size in MB and an FFmpeg speed
                // such as "1.25x". From these the receiver recomputes the preload threshold, the
                // average write speed, the ETA and a non-decreasing percent, and sends them as a
                // kept-alive result.
                ffmpegReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ("FFMPEG_PROGRESS".equals(intent.getAction())) {
                            try {
                                JSONObject payload = new JSONObject();
                                float mb = intent.getFloatExtra("mb", 0);
                                String speedStr = intent.getStringExtra("speed");
                                // The speed falls back to 0.5 when the extra is missing, lacks the
                                // trailing "x" or fails to parse; "1.25x" parses to 1.25.
                                float speed = 0.5f;
                                if (speedStr != null && speedStr.endsWith("x")) {
                                    try {
                                        speed = Float.parseFloat(speedStr.replace("x", ""));
                                    } catch (Exception e) {
                                        speed = 0.5f;
                                    }
                                }
                                speed = getSmoothedSpeed(speed);

                                // PREBUFFER DINAMICO
                                int remainingSec = Math.max(0, duration - seek);
                                // Video plus audio bitrate in Mbps, for example (3000 + 128) /
                                // 1000 = 3.128.
                                float videoBitrateMbps = (bitrateVideoKbps + bitrateAudioKbps) / 1000f;
                                BufferInfo buf = calculateDynamicPrebuffer(remainingSec, speed, videoBitrateMbps);
                                // The threshold is never below 60 seconds of output. With 3.128
                                // Mbps that floor is 3.128 / 8 × 60 ≈ 23.46 MB. With 600 s left
                                // and speed 0.5, the dynamic size is 600 × 0.5 × 0.391 ≈ 117.3 MB,
                                // which wins. At speed 1 or more the dynamic size is 0 or
                                // negative, so the floor applies.
                                float sogliaDaFFmpeg = Math.max(buf.prebufferSizeMB, videoBitrateMbps / 8f * 60f);
                                preloadThresholdBytes[0] = (long)(sogliaDaFFmpeg * 1024 * 1024);

                                // Stima del tempo residuo
                                long now = System.currentTimeMillis();
                                downloadHistory.add(new DownloadSample(now, (long) (mb * 1024 * 1024)));

                                // Scarta i campioni più vecchi della finestra, tenendone almeno 2
                                while (downloadHistory.size() > 2 && now - downloadHistory.getFirst().timeMs > DOWNLOAD_AVG_WINDOW_SEC * 1000L) {
                                    downloadHistory.removeFirst();
                                }

                                // The speed stays at 0.2 MB/s with fewer than two samples, a span
                                // of 0.5 s or less, or no growth. Samples (0 s, 10 MB) and (10 s,
                                // 30 MB) give 2 MB/s.
                                float avgDownloadSpeed = 0.2f;
                                if (downloadHistory.size() > 1) {
                                    DownloadSample first = downloadHistory.getFirst();
                                    DownloadSample last = downloadHistory.getLast();
                                    float deltaSec = (last.timeMs - first.timeMs) / 1000f;
                                    float deltaMb = (last.bytes - first.bytes) / (1024f * 1024f);

                                    if (deltaSec > 0.5f && deltaMb > 0) {
                                        avgDownloadSpeed = deltaMb / deltaSec;
                                    }
                                }

                                float missing = Math.max(0, sogliaDaFFmpeg - mb);
                                // ETA in seconds is the MB still missing before the threshold
                                // divided by the average speed. It is -1 only when that speed is
                                // 0.01 MB/s or less.
                                float estimatedTime = (avgDownloadSpeed > 0.01f) ? (missing / avgDownloadSpeed) : (-1);

                                // Formats the ETA: 125.7 s becomes "2m 05s", 42.3 s becomes "42s",
                                // and a negative value becomes "--".
                                String etaString = (estimatedTime >= 0)
                                        ? (int)(estimatedTime / 60) > 0
                                        ? String.format(Locale.US, "%dm %02ds", (int)(estimatedTime / 60), (int)(estimatedTime % 60))
                                        : String.format(Locale.US, "%ds", (int)(estimatedTime))
                                        : "--";

                                Log.d("Stats", "Ricalcolo prebuffer: " + sogliaDaFFmpeg + " MB, tempo stimato: " + estimatedTime + "s (velocità media: " + avgDownloadSpeed + " MB/s)");
                                // PROGRESSO (percentuale di mb scaricati sulla soglia dinamica)
                                int percent = 0;
                                if (sogliaDaFFmpeg > 0) {
                                    // Percent is the share of the threshold already written,
                                    // capped at 100; 12 MB against 24 MB gives 50.
                                    percent = Math.min(100, (int)((mb * 100f) / sogliaDaFFmpeg));
                                }
                                // The threshold can rise between broadcasts and lower the computed
                                // percent, so the highest value so far is reported instead.
                                if (percent < lastPercent) {
                                    percent = lastPercent;
                                } else {
                                    lastPercent = percent;
                                }

                                payload.put("mb", mb);
                                payload.put("percent", percent);
                                // The raw FFmpeg speed string is reported, not the smoothed value.
                                payload.put("speed", intent.getStringExtra("speed"));
                                payload.put("estimatedTime", etaString);

                                PluginResult progressResult = new PluginResult(PluginResult.Status.OK, payload);
                                progressResult.setKeepCallback(true);
                                callbackContext.sendPluginResult(progressResult);
                            } catch (JSONException e) {
                                Log.e("Stats", "Errore parsing progress: " + e.getMessage());
                            }
                        }
                    }
                };
                // From API 33 the receiver is registered as not exported, so only broadcasts sent
                // from within this app reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    cordova.getContext().registerReceiver(ffmpegReceiver, new IntentFilter("FFMPEG_PROGRESS"), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    cordova.getContext().registerReceiver(ffmpegReceiver, new IntentFilter("FFMPEG_PROGRESS"));
                }
            // Prepara headers
            StringBuilder headers = new StringBuilder();
            // FFmpeg's -headers option takes one string with each header ending in CRLF.
            for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                headers.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
            // Ogni " diventa "'"'": chiude le virgolette dell'argomento, passa " tra apici singoli e le riapre
            String headerString = headers.toString().replace("\"", "\"'\"'\"");

            // Aggiungi flag mov se necessario
            String movFlagsStr = movFlags ? "-movflags +frag_keyframe+empty_moov " : "";
            // With the flag, the output is fragmented MP4 with an empty moov so it can be read
            // while still being written; otherwise it is Matroska. The file name stays
            // stream_output.mkv either way.
            String outputFormat = movFlags ? "mp4" : "matroska";

            // Comando FFmpeg
            String ffmpegCmd;
            // The target is 1.3 times the variant bitrate, capped at 10000 kbps. A 3000 kbps
            // variant gives 3900k, maxrate 6900k and bufsize 8900k; a bitrate of 0 gives 0k, 3000k
            // and 5000k.
            int videoBitrateKbps = Math.min(10000, (int)(best.bitrateKbps * 1.3));
            int maxRate = videoBitrateKbps + 3000;
            int bufSize = videoBitrateKbps + 5000;

            // Two inputs are used only when a separate audio track was found and the URL contains
            // neither "v1-a1" nor "master.m3u8". The chosen video stream comes from input 0 and
            // the first audio stream from input 1.
            if (audioTrackUrl != null && !inputUrl.contains("v1-a1") && !inputUrl.contains("master.m3u8")) {

                // Input options such as -ss and -headers apply only to the next -i, so they are
                // repeated for the audio input to keep both seeked to the same offset. -t uses the
                // full playlist duration.
                ffmpegCmd = "-y " +
                        "-ss " + seek + " " +
                        "-headers \"" + headerString + "\" " +
                        "-i \"" + quoteUrlForCommand(inputUrl) + "\" " +
                        "-ss " + seek + " " +
                        "-headers \"" + headerString + "\" " +
                        "-i \"" + quoteUrlForCommand(audioTrackUrl) + "\" " +
                        "-map 0:v:" + best.index + " -map 1:a:0 " +
                        "-c:v libopenh264 " +
                        "-b:v " + videoBitrateKbps + "k " +
                        "-maxrate " + maxRate + "k " +
                        "-bufsize " + bufSize + "k " +
                        "-g 48 -keyint_min 48 -sc_threshold 40 " +
                        "-c:a aac -b:a 128k -ac 2 " +
                        movFlagsStr +
                        "-threads " + numCores + " " +
                        "-vsync 1 -async 1 " +
                        "-t " + duration + " " +
                        "-f " + outputFormat + " " +
                        "\"" + outputFile.getAbsolutePath() + "\"";
            } else {
                // TRACCIA AUDIO UNICA O MASTER.M3U8
                ffmpegCmd = "-y " +
                        "-ss " + seek + " " +
                        "-headers \"" + headerString + "\" " +
                        "-i \"" + quoteUrlForCommand(inputUrl) + "\" " +
                        "-map 0:v:" + best.index + " -map 0:a:0 " +
                        "-c:v libopenh264 " +
                        "-b:v " + videoBitrateKbps + "k " +
                        "-maxrate " + maxRate + "k " +
                        "-bufsize " + bufSize + "k " +
                        "-g 48 -keyint_min 48 -sc_threshold 40 " +
                        "-c:a aac -b:a 128k -ac 2 " +
                        movFlagsStr +
                        "-threads " + numCores + " " +
                        "-vsync 1 -async 1 " +
                        "-t " + duration + " " +
                        "-f " + outputFormat + " " +
                        "\"" + outputFile.getAbsolutePath() + "\"";
            }
            // Avvia comando FFmpeg
                if (ffmpegCmd == null || ffmpegCmd.trim().isEmpty()) {
                    Log.e("Stats", "❌ ERRORE: Comando FFmpeg è null o vuoto!");
                    cordova.getActivity().runOnUiThread(() -> {
                        callbackContext.error("Errore: impossibile generare comando FFmpeg");
                    });
                    return;
                }

                Log.d("Stats", "🔧 Comando generato: " + ffmpegCmd.substring(0, Math.min(100, ffmpegCmd.length())) + "...");

                // The command, output path, duration and start time are passed both as intent
                // extras and as static fields of TranscodingService.
                Intent serviceIntent = new Intent(cordova.getActivity(), TranscodingService.class);
                serviceIntent.setAction(TranscodingService.ACTION_START);
                serviceIntent.putExtra("ffmpeg_cmd", ffmpegCmd);
                serviceIntent.putExtra("output_file", outputFile.getAbsolutePath());
                serviceIntent.putExtra("duration_seconds", duration);
                serviceIntent.putExtra("start_time_millis", System.currentTimeMillis());

                TranscodingService.cmd = ffmpegCmd;
                TranscodingService.outputFile = outputFile;
                TranscodingService.durationSeconds = duration;
                TranscodingService.startTimeMillis = System.currentTimeMillis();
                // running is set before the service starts, so the wait loop below does not read
                // it as already finished.
                TranscodingService.running = true;

                // From API 26 a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cordova.getActivity().startForegroundService(serviceIntent);
                } else {
                    cordova.getActivity().startService(serviceIntent);
                }

                // Thread di attesa del file
                new Thread(() -> {
                    try {
                        // Polls every 500 ms. It succeeds once the file reaches the current
                        // threshold, which the receiver may move, or once transcoding has ended
                        // with a file. It reports an error if transcoding ended with no file.
                        while (true) {
                            // A transcodifica finita (anche se corta) basta il file com'è; letto prima del file
                            boolean ended = !TranscodingService.running;
                            if (outputFile.exists() && (outputFile.length() >= preloadThresholdBytes[0] || ended)) {
                                // The player is sent a URL on the proxy port with the output
                                // file's name as its path.
                                String result = "http://" + getLocalIpAddress(cordova.getContext()) + ":" + proxyPort + "/stream_output.mkv";
                                cordova.getActivity().runOnUiThread(() -> {
                                    PluginResult res = new PluginResult(PluginResult.Status.OK, result);
                                    // The callback stays open, so progress messages from the
                                    // receiver keep reaching the caller after the stream URL is
                                    // sent.
                                    res.setKeepCallback(true);
                                    callbackContext.sendPluginResult(res);
                                });
                                break;
                            } else if (ended) {
                                cordova.getActivity().runOnUiThread(() -> {
                                    callbackContext.error("Transcodifica terminata senza file");
                                });
                                break;
                            } else {
                                Thread.sleep(500);
                            }
                        }
                    } catch (Exception e) {
                        cordova.getActivity().runOnUiThread(() -> {
                            callbackContext.error("Errore attesa file: " + e.getMessage());
                        });
                    }
                }).start();

            }).start();

            return true;
        }
        return false;
    }

    // Percent-encodes the characters that would end a double-quoted argument of the FFmpeg command
    private static String quoteUrlForCommand(String url) {
        // For example x"y\z becomes x%22y%5Cz.
        return url.replace("\\", "%5C").replace("\"", "%22");
    }

    // Calcola il prebuffer in byte

    private long calculatePreloadBytes(int seconds, int videoBitrateKbps, int audioBitrateKbps) {
        // Converts kbps to bytes per second and multiplies by the duration. For 3000 + 128 kbps
        // over 60 s: 3128 × 1000 / 8 = 391000 bytes/s, times 60 = 23,460,000 bytes.
        long totalBitrate = videoBitrateKbps + audioBitrateKbps;
        return (totalBitrate * 1000L / 8L) * seconds;
    }

    /**
     * Result of calculateDynamicPrebuffer; the receiver reads only prebufferSizeMB.
     */
    public static class BufferInfo {
        public float estimatedSeconds;
        public float prebufferSizeMB;
    }

    /**
     * The size is remainingSeconds × (1 − speed) × bitrate / 8, and the time is that size divided
     * by (bitrate / 8 × speed). With 600 s, speed 0.5 and 3.128 Mbps the size is ≈ 117.3 and the
     * time ≈ 600 s. This is float math, so a zero speed gives infinity or NaN, not an exception.
     */
    public static BufferInfo calculateDynamicPrebuffer(int remainingSeconds, float downloadSpeedMBps, float videoBitrateMbps) {
        BufferInfo result = new BufferInfo();

        float videoBytesPerSecond = videoBitrateMbps / 8f;

        // Quanto serve scaricare per riempire il buffer del gap
        float prebufferSizeMB = remainingSeconds * (1f - downloadSpeedMBps) * videoBytesPerSecond;

        // Quanto ci vorrà per completare il download del prebuffer
        float estimatedSeconds = prebufferSizeMB / (videoBytesPerSecond * downloadSpeedMBps);

        result.prebufferSizeMB = prebufferSizeMB;
        result.estimatedSeconds = estimatedSeconds;

        return result;
    }

    /**
     * Moving average of the last 20 values, with the oldest evicted first; 0.5, 1.0 and 1.5
     * average to 1.0. The queue always holds at least the new value, so the division never uses a
     * zero count.
     */
    private float getSmoothedSpeed(float newValue) {
        if (recentSpeeds.size() >= SPEED_WINDOW) {
            recentSpeeds.poll(); // rimuovi il più vecchio
        }
        recentSpeeds.offer(newValue);
        float sum = 0;
        for (float s : recentSpeeds) sum += s;
        return sum / recentSpeeds.size();
    }

    /**
     * index is used as the 0:v:index stream selector in the FFmpeg map; bitrateKbps is the
     * variant's BANDWIDTH divided by 1000.
     */
    public static class VariantSelection {
        public int index; // indice stream scelto
        public int bitrateKbps; // bitrate in kbps

        public VariantSelection(int index, int bitrateKbps) {
            this.index = index;
            this.bitrateKbps = bitrateKbps;
        }
    }

    /**
     * Reads the master playlist. For each EXT-X-STREAM-INF it records the BANDWIDTH, the height
     * from RESOLUTION (0 if absent) and the URI on the following line. It returns the first
     * variant of at least 720p in playlist order, or the first variant if none. An empty list or
     * any exception gives (0, 0).
     */
    private VariantSelection resolveBestVideoStreamIndexByHeight(String m3u8Url, Map<String, String> headers) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(m3u8Url).openConnection();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            conn.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            List<String> variants = new ArrayList<>();
            List<Integer> bandwidths = new ArrayList<>();
            List<Integer> heights = new ArrayList<>();

            String baseUrl = m3u8Url.substring(0, m3u8Url.lastIndexOf("/") + 1);

            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    int bwIdx = line.indexOf("BANDWIDTH=");
                    // BANDWIDTH is read up to the next comma or to the end of the line.
                    // "BANDWIDTH=2500000,RESOLUTION=1280x720" gives 2500000, then 2500 kbps and
                    // height 720.
                    int bwEnd = line.indexOf(",", bwIdx);
                    int bandwidth = 0;
                    if (bwEnd != -1) {
                        bandwidth = Integer.parseInt(line.substring(bwIdx + 10, bwEnd).trim());
                    } else {
                        bandwidth = Integer.parseInt(line.substring(bwIdx + 10).trim());
                    }

                    int height = 0;
                    int resIdx = line.indexOf("RESOLUTION=");
                    if (resIdx != -1) {
                        Pattern p = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
                        Matcher m = p.matcher(line);
                        if (m.find()) {
                            height = Integer.parseInt(m.group(2));
                        }
                    }
                    heights.add(height);

                    // The variant URI is the line right after the tag; a relative URI is resolved
                    // against the master playlist's directory.
                    String nextLine = reader.readLine();
                    if (nextLine != null && !nextLine.startsWith("#")) {
                        String url = nextLine;
                        if (!url.startsWith("http")) url = baseUrl + url;
                        variants.add(url);
                        bandwidths.add(bandwidth);
                    }
                }
            }

            reader.close();

            if (variants.isEmpty()) {
                return new VariantSelection(0, 0);
            }

            // The search stops at the first qualifying variant, not at the highest resolution.
            for (int i = 0; i < heights.size(); i++) {
                if (heights.get(i) >= 720) {
                    int bitrateKbps = bandwidths.get(i) / 1000;
                    Log.d("Prebuffer", "Scelta variante >=720p indice " + i + " (" + heights.get(i) + "p) bitrate: " + bitrateKbps + "kbps");
                    return new VariantSelection(i, bitrateKbps);
                }
            }
            // fallback: prima variante
            int bitrateKbps = bandwidths.get(0) / 1000;
            Log.d("Prebuffer", "Nessuna variante >=720p, ritorno la prima, bitrate: " + bitrateKbps + "kbps");
            return new VariantSelection(0, bitrateKbps);
        } catch (Exception e) {
            Log.e("Prebuffer", "Errore selezione variante: " + e.getMessage());
            return new VariantSelection(0, 0);
        }
    }

    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();

        return String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
    }

    /**
     * The first line must be #EXTM3U, and the first EXT-X-STREAM-INF entry's playlist is fetched
     * with the same headers. A media playlist without variant entries therefore yields -1, as do
     * non-HLS input and any error. Otherwise the result is the sum of the segment durations.
     */
    private int getDurationFromHLS(String m3u8Url, Map<String, String> headers) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        int totalDuration = 0;

        try {
            URL url = new URL(m3u8Url);
            conn = (HttpURLConnection) url.openConnection();
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            conn.connect();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String segmentUrl = null;
            String firstLine = reader.readLine();
            if (firstLine == null || !firstLine.trim().equals("#EXTM3U")) {
                reader.close();
                return -1; // NON è HLS
            }
            int baseUrlIndex = m3u8Url.lastIndexOf("/") + 1;
            String baseUrl = m3u8Url.substring(0, baseUrlIndex);

            // Cerca la prima variante
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    // The line after the tag is taken as the variant URI without checking it.
                    segmentUrl = reader.readLine(); // La riga successiva è l'URL della playlist variante
                    break;
                }
            }
            reader.close();

            if (segmentUrl == null) return -1;

            // Se l'URL è relativo, aggiungo base URL
            if (!segmentUrl.startsWith("http")) {
                segmentUrl = baseUrl + segmentUrl;
            }

            // Scarica la playlist della variante e somma le durate dei segmenti
            conn = (HttpURLConnection) new URL(segmentUrl).openConnection();
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            conn.connect();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXTINF:")) {
                    // Reads the text between "#EXTINF:" and the first comma, then truncates each
                    // segment to whole seconds. Segments of 6.006 and 5.9 add up to 11.
                    float segDur = Float.parseFloat(line.substring(8, line.indexOf(",")));
                    totalDuration += (int) segDur;
                }
            }
            reader.close();
            return totalDuration;
        } catch (Exception e) {
            Log.e("ProxyPlugin", "Errore analisi HLS: " + e.getMessage());
            if (conn != null) conn.disconnect();
            return -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            try {
                PluginResult result;
                //Check result from activity here
                if (resultCode == Activity.RESULT_OK && data.hasExtra("result")) {
                    result = new PluginResult(PluginResult.Status.OK, data.getStringExtra("result"));
                    result.setKeepCallback(true);
                    callback.sendPluginResult(result);
                } else {
                    result = new PluginResult(PluginResult.Status.ERROR, "No params returned successfully");
                    result.setKeepCallback(true);
                    callback.sendPluginResult(result);
                }
            } catch (Exception e) {
                Log.e("Stats", e.getMessage());
            }
        }
    }

    /**
     * With fromService true, no ACTION_STOP intent is sent to TranscodingService. In both cases
     * the proxy, the session, the service, the receiver and the output file are released in that
     * order, and a failure is logged instead of thrown.
     */
    public void stopProxyAndTranscodingService(boolean fromService) {
        if (!fromService) {
            Intent stopIntent = new Intent(cordova.getContext(), TranscodingService.class);
            stopIntent.setAction(TranscodingService.ACTION_STOP);
            cordova.getContext().startService(stopIntent);
        }
        // chiude server, libera risorse ecc.
        try {
            if (proxyServer != null) {
                proxyServer.stop();
                proxyServer = null;
            }

            TranscodingService.stopSession();

            cordova.getContext().stopService(new Intent(cordova.getContext(), TranscodingService.class));

            if (ffmpegReceiver != null) {
                try {
                    cordova.getContext().unregisterReceiver(ffmpegReceiver);
                    // The field is cleared only after a successful unregister, so a failed attempt
                    // leaves it set for a later call.
                    ffmpegReceiver = null;
                } catch (Exception ignored) {
                    Log.w("Stats", "Receiver già rimosso");
                }
            }

            try {
                File output = new File(cordova.getContext().getCacheDir(), "stream_output.mkv");
                if (output.exists()) output.delete();
            } catch (Exception ignored) {}

            Log.i("Stats", "✅ Transcodifica e proxy arrestati da notifica");
        } catch (Exception e) {
            Log.e("Stats", "Errore nello stop del proxy/transcodifica: " + e.getMessage());
        }
    }

}
