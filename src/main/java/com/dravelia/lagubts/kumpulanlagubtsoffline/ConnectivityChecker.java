/*
 * Estimates whether the network is usable without a Context, by scanning the device's network
 * interfaces. The first interface that is up and not loopback gives true, and isOnline runs the
 * same check. A SocketException while listing the interfaces is printed and treated as offline.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Answers whether the network can be used. Its callers pass no Context, so there is no
 * ConnectivityManager to ask: a network interface other than loopback that is up counts. A
 * download that still can't reach its server fails in Downloader and is reported as ERROR.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An interface counts as soon as it is up; whether any host can actually be
                // reached is not checked.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isOnline() {
        return isConnected();
    }
}
