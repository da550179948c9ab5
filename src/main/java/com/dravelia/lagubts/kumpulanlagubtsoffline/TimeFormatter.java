/*
 * Turns a millisecond count into an h:mm:ss or m:ss string of whole seconds.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Minutes and seconds, with hours in front only when there are any: 0 gives "0:00", 187000
     * gives "3:07" and 3723000 gives "1:02:03". Parts of a second are dropped.
     */
    public static String format(final int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        // Taking the minutes modulo 60 keeps the hours out of them: 3723 seconds is 62 minutes,
        // kept as 2.
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
