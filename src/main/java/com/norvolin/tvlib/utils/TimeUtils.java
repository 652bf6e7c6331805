/*
 * Converts an RFC 3339 date string into epoch milliseconds using android.text.format.Time.
 */
package com.norvolin.tvlib.utils;

import android.text.format.Time;

public class TimeUtils {

    public static long parseDate(final String rfc3339Date) {
        final Time time = new Time();
        time.parse3339(rfc3339Date);
        return time.toMillis(true);
    }
}
