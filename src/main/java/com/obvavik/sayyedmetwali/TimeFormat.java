/*
 * Converts milliseconds to a clock string, dropping partial seconds and padding only the lower
 * fields.
 */
package com.obvavik.sayyedmetwali;

/**
 * Formats a play position for display: m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        // 3723000 ms gives 1 h, 2 min and 3 s, shown as "1:02:03"; 60000 gives "1:00".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        String mmss = (seconds < 10 ? ":0" : ":") + seconds;
        if (hours > 0) {
            return hours + (minutes < 10 ? ":0" : ":") + minutes + mmss;
        }
        return minutes + mmss;
    }
}
