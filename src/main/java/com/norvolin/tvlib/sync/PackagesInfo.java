/*
 * A singleton for the whole process that maps package names to a key and decides from it whether a
 * package is allowed. The private constructor fills the map once, and adds the full package only
 * when the build is full.
 */
package com.norvolin.tvlib.sync;

import android.text.TextUtils;
import android.util.Log;

import com.norvolin.tvlib.app.BuildProperties;

import java.util.HashMap;
import java.util.Map;

public class PackagesInfo {
    private static final String TV_ANDROID_FREE = "tv_android_free";
    private static final String TV_ANDROID_FULL = "tv_android_full";
    private static final String TV_ANDROID_FREE_ID = "0987-fdsa-mnbv";

    private static PackagesInfo ourInstance = new PackagesInfo();

    private Map<String, String> packages = new HashMap<String, String>();

    private PackagesInfo() {
        packages.clear();
        packages.put(TV_ANDROID_FREE, TV_ANDROID_FREE_ID);
        packages.put("tv2_free", TV_ANDROID_FREE_ID);
        if (BuildProperties.isFull()) {
            packages.put(TV_ANDROID_FULL, TV_ANDROID_FREE_ID);
        }
    }

    public boolean isPackageAllowed(String pack) {
        Log.w("checking", pack);
        return getKey(pack) != null;
    }

    /**
     * pack may hold several names separated by semicolons, and the key of the first known one
     * wins; for example "x;tv2_free" returns the tv2_free key. Empty or null input falls back to
     * the free package key.
     */
    public String getKey(String pack) {
        if (!TextUtils.isEmpty(pack)) {
            for (String p : pack.split(";")) {
                if (packages.containsKey(p))
                    return packages.get(p);
            }
            return null;
        } else {
            return packages.get(TV_ANDROID_FREE);
        }
    }

    public static PackagesInfo getInstance() {
        return ourInstance;
    }
}
