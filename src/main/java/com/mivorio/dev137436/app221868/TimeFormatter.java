package com.mivorio.dev137436.app221868;

import java.util.Locale;

/** Formats a playback position in milliseconds as m:ss, or h:mm:ss from one hour on. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        // Example: 3725000 ms gives 1:02:05; 65000 ms gives 1:05, with minutes unpadded when there
        // is no hour part.
        long minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
