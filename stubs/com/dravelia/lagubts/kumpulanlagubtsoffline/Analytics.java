// Stand-in: there is no analytics service here, so events and details go to the log
// (android.util.Log, tag "Analytics") instead of being sent anywhere.
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logDetail(String category, String action, String detail) {
        Log.i(TAG, "detail " + category + " / " + action + " / " + detail);
    }
}
