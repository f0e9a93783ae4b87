/*
 * Builds its layout in code, loads the poster on a background thread, and asks the shared
 * TorrentStreamServer to stream one file of the torrent into a cache subfolder, with itself as the
 * listener. The server callbacks are posted to the UI thread. The done flag is read and written
 * only on that thread, so the activity finishes once: with RESULT_OK and the stream URL when the
 * server is ready, or with RESULT_CANCELED after an error or Back, which also stops the stream.
 */
package com.milevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.se_bastiaan.torrentstreamserver.TorrentServerListener;
import com.github.se_bastiaan.torrentstreamserver.TorrentStreamServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Mostra titolo, locandina e avanzamento mentre il file fileIndex del torrent viene messo in
 * streaming; restituisce a Stats l'URL HTTP dello stream nell'extra "result".
 */
public class TorrentLoader extends Activity implements TorrentServerListener {
    private TextView progressView;
    private ImageView posterView;
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(extras.getString("title"));
        posterView = new ImageView(this);
        progressView = new TextView(this);
        progressView.setText("Avvio dello stream...");
        layout.addView(titleView);
        layout.addView(posterView);
        layout.addView(progressView);
        setContentView(layout);

        loadPoster(extras.getString("img"));
        // The path extra is relative to the cache directory, so the torrent data lands under
        // getCacheDir()/path.
        File folder = new File(getCacheDir(), extras.getString("path"));
        TorrentStreamServer.getInstance().startStream(extras.getString("url"), folder,
                extras.getInt("fileIndex"), Stats.getLocalIpAddress(this), this);
    }

    private void loadPoster(String img) {
        // A null or empty img skips the request and leaves the ImageView blank. A failed download
        // or decode is swallowed the same way.
        if (img == null || img.isEmpty()) return;
        new Thread(() -> {
            try (InputStream in = new URL(img).openStream()) {
                Bitmap poster = BitmapFactory.decodeStream(in);
                runOnUiThread(() -> posterView.setImageBitmap(poster));
            } catch (Exception ignored) {
                // senza locandina
            }
        }).start();
    }

    @Override
    public void onServerReady(String url) {
        runOnUiThread(() -> {
            // A ready callback that arrives after cancel, or a repeated one, is ignored, so
            // setResult is never called twice.
            if (done) return;
            done = true;
            Intent result = new Intent();
            result.putExtra("result", url);
            setResult(RESULT_OK, result);
            finish();
        });
    }

    @Override
    public void onStreamProgress(int percent) {
        runOnUiThread(() -> progressView.setText("Caricamento: " + percent + "%"));
    }

    @Override
    public void onStreamError(Exception e) {
        runOnUiThread(this::cancel);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        if (done) return;
        done = true;
        TorrentStreamServer.getInstance().stopTorrentStream();
        setResult(RESULT_CANCELED);
        finish();
    }
}
