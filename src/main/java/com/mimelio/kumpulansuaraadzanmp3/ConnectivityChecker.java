package com.mimelio.kumpulansuaraadzanmp3;
/** SKELETON (issue 4). */
public final class ConnectivityChecker {
    public static boolean isConnected() { return false; }
    public static boolean isNonCellularConnected() { return false; }
}
