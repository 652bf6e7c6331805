/*
 * Reports whether the device runs Android API level 11 (Honeycomb) or later.
 */
package com.norvolin.tvlib.utils;

import android.os.Build;

public class DeviceDetectUtil {

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
