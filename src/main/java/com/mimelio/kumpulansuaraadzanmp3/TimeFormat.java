/*
 * Formats a duration in milliseconds as m:ss, or as h:mm:ss from one hour up.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {}

    /** Example: 65,000 ms gives "1:05", 3,725,000 ms gives "1:02:05". */
    public static String format(int millis) {
        // Negative input counts as zero, and integer division drops partial seconds, so 999 ms
        // gives "0:00".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
