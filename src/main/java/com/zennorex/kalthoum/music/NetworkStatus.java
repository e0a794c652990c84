/*
 * Keeps a static application Context and asks ConnectivityManager for the active network on every
 * call.
 */
package com.zennorex.kalthoum.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. AudioCacheService hands in the Context once, when
 * it is created.
 */
public class NetworkStatus {
    private static Context context;

    static void setContext(Context context) {
        // The application context is kept instead of the one passed in, so the static field does
        // not hold the service itself.
        NetworkStatus.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // Before setContext has run, it reports no connection.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
