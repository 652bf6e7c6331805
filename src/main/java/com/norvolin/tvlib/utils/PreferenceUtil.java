/*
 * Keeps a few app-wide values in the application's SharedPreferences: the last gallery position,
 * the last channel id, a low-quality flag and per-URL ETags. Each setter commits synchronously.
 * When nothing has been saved, the getters return -1, -1, false or null.
 */
package com.norvolin.tvlib.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvolin.tvlib.generic.TvApplication;

public class PreferenceUtil {

    private static final String GALLERY_LAST_POSITION = "GALLERY_LAST_POSITION";
    private static final String LAST_CHANNEL_ID = "LAST_CHANNEL_ID";
    private static final String LOW_QUALITY = "LOW_QUALITY";
    private static final String ETAG = "ETAG_";

    public static int getPosition() {
        return TvApplication.getInstance().getSharedPreferences()
                .getInt(GALLERY_LAST_POSITION, -1);
    }


    public static void setPosition(int position) {
        TvApplication.getInstance().getSharedPreferences()
                .edit()
                .putInt(GALLERY_LAST_POSITION, position)
                .commit();
    }

    public static long getId() {
        return TvApplication.getInstance().getSharedPreferences()
                .getLong(LAST_CHANNEL_ID, -1);
    }

    public static void setId(long id) {
        TvApplication.getInstance().getSharedPreferences()
                .edit()
                .putLong(LAST_CHANNEL_ID, id)
                .commit();
    }

    public static boolean getLowQuality() {
        return TvApplication.getInstance()
                .getSharedPreferences()
                .getBoolean(LOW_QUALITY, false);
    }

    public static void setLowQuality(boolean val) {
        TvApplication.getInstance().getSharedPreferences()
                .edit()
                .putBoolean(LOW_QUALITY, val)
                .commit();
    }

    /**
     * The key is the ETAG_ prefix followed by the full URL; an empty or null URL always reads as
     * null and never touches the store.
     */
    public static String getETag(String url) {
        return !TextUtils.isEmpty(url) ? TvApplication
                .getInstance().getSharedPreferences()
                .getString(ETAG + url, null) : null;
    }

    public static void setETag(String url, String ETag) {
        if (!TextUtils.isEmpty(url)) {
            SharedPreferences.Editor editor = TvApplication
                    .getInstance()
                    .getSharedPreferences().edit();
            url = ETAG + url;
            // An empty or null ETag deletes the stored entry rather than saving an empty value.
            if (TextUtils.isEmpty(ETag))
                editor.remove(url);
            else
                editor.putString(url, ETag);
            editor.commit();
        }
    }

}
