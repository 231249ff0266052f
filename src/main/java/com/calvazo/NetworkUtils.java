/*
 * Reports whether the activity has a connected network through ConnectivityManager; a missing
 * service or no active network counts as not connected.
 */
package com.calvazo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network check.
 */
public final class NetworkUtils
{
    /**
     * True when the device has a connected network.
     */
    public static boolean isConnected(Activity activity)
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
