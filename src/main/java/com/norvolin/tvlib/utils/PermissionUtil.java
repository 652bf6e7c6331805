/*
 * Checks whether a named permission is granted to the current process, using its own pid and uid.
 */
package com.norvolin.tvlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {
    public static boolean hasPermission(final Context context, String name) {
        final int iPID = android.os.Process.myPid();
        final int iUID = android.os.Process.myUid();
        return PackageManager.PERMISSION_GRANTED == context.checkPermission(name, iPID, iUID);
    }
}
