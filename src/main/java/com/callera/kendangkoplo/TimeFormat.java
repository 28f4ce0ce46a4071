/*
 * Turns a millisecond position into minutes and zero-padded seconds, with no hour part.
 */
package com.callera.kendangkoplo;

import java.util.Locale;

/**
 * Formats playback times for the seek bar labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 0 gives "0:00", 65000 gives "1:05" and an hour and one second
     * gives "60:01". Parts of a second are dropped.
     */
    public static String format(int millis) {
        // Integer division truncates, e.g. 65999 ms gives 65 seconds.
        int seconds = millis / 1000;
        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
