/*
 * Lets download code report results outside a Cordova web view: the factory wraps a context, and
 * success and error messages are only written to the debug log under one tag, never returned
 * anywhere.
 */
package com.download;

import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;

public class DownloadBroadcastCallbackContext extends CallbackContext {
    private final Context context;

    private DownloadBroadcastCallbackContext(Context ctx) {
        super("foreground", null);
        this.context = ctx;
    }

    public static CallbackContext create(Context ctx) {
        return new DownloadBroadcastCallbackContext(ctx);
    }

    @Override
    public void success(String message) {
        Log.d("DownloadCallback", "Success: " + message);
    }

    @Override
    public void error(String message) {
        Log.d("DownloadCallback", "Error: " + message);
    }
}
