/*
 * Static helpers for checking connectivity and for reporting a failure to the user while logging
 * its details.
 */
package com.zenrotia.app.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, which yields false
        // here.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The user sees only the short message; the detailed error text goes only to the log.
     */
    public static void showToastError(Activity activity, String message, String error) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        Log.e("NetworkUtils", error);
    }
}
