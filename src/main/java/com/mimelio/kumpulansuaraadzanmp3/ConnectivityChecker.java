/*
 * Answers whether the device is online, and whether it is online over a non-cellular network, by
 * asking ConnectivityManager for the active network on every call; nothing is cached between
 * calls.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device's active network through the application context.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {}

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service reads as no network, so both checks return false rather than throw.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /** True when the active network is connected, whatever its type. */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** True when the active network is connected and is not a mobile (cellular) one. */
    public static boolean isNonCellularConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only TYPE_MOBILE is excluded; any other connected type, such as Wi-Fi, counts.
        return (info != null) && info.isConnected() && (info.getType() != ConnectivityManager.TYPE_MOBILE);
    }
}
