package com.dravelia.lagubts.kumpulanlagubtsoffline;

/**
 * Answers whether the network can be used. Its callers pass no Context, so there is no
 * ConnectivityManager to ask; both answers are therefore always true. A download tried while
 * offline fails in Downloader and is reported as ERROR.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isConnected() {
        return true;
    }

    public static boolean isOnline() {
        return true;
    }
}
