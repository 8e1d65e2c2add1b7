/*
 * Answers connectivity queries from a static application Context set by setContext.
 */
package com.obsatix.roro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection; AudioCacheService hands it the Context.
 */
public class ConnectivityChecker {

    private static Context context;

    static void setContext(Context newContext) {
        // Keeping the application Context avoids holding an Activity; setContext must run before
        // isConnected.
        context = newContext.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return network != null && network.isConnected();
    }
}
