/*
 * Formats a count of seconds as a clock string and shifts a time in milliseconds by the default
 * time zone's offset.
 */
package com.solvavia.tracker.util;

import java.util.TimeZone;

public class DateUtil {

    public DateUtil() {
    }

    /**
     * A duration in seconds as hours, minutes and seconds, e.g. 3723 gives "01:02:03". Hours are
     * not wrapped at 24, so 90000 gives "25:00:00".
     */
    public static String secToTime(long seconds) {
        // 3723 s: 3723 / 3600 = 1 hour, 3723 % 3600 / 60 = 2 minutes, 3723 % 60 = 3 seconds.
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        return twoDigits(hours) + ":" + twoDigits(minutes) + ":" + twoDigits(secs);
    }

    private static String twoDigits(long value) {
        // Pads single digits only; values of 100 or more keep all their digits.
        return value < 10 ? "0" + value : Long.toString(value);
    }

    /**
     * Shifts a local time in ms to the same wall-clock time at GMT+0, by taking off the default
     * time zone's offset at that moment.
     */
    public static long ChangeDateTimeToGTM0(long time) {
        // getOffset includes daylight saving at that instant, e.g. in a zone at UTC+2 it takes off
        // 7,200,000 ms.
        return time - TimeZone.getDefault().getOffset(time);
    }
}
