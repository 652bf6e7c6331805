/*
 * Static accessors for sync state kept in the context's default shared preferences: the last
 * synced revision, a first-sync flag, a cast URL template and a subscriptions URL. Each setter
 * opens an editor and calls commit, which writes synchronously, so the value is stored when the
 * call returns.
 */
package com.norvolin.tvlib.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class SyncUtil {
    /**
     * Returned by getRevision when no revision has been stored yet, so callers can tell a state
     * that was never synced from a real revision.
     */
    public static final String NO_REVISION = "NoRevision";
    private static final String SETTINGS = "settings";
    private static final String REVISION = "sync_revision";
    private static final String CAST_URLS_TEMPLATE = "cast_urls_template";
    private static final String FIRST_SYNC = "first_sync";
    private static final String SUBSCRIPTIONS_URL = "subscriptions_url";

    public static String getRevision(Context context) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        return pm.getString(REVISION, NO_REVISION);
    }
    
    public static boolean isFirstSync(Context context) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        // Stays true until setFirstSync stores a value.
        return pm.getBoolean(FIRST_SYNC, true);
    }

    public static void setFirstSync(Context context, boolean isFirst) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pm.edit();
        editor.putBoolean(FIRST_SYNC, isFirst);
        editor.commit();
    }

    public static void setRevision(Context c, String revision) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(c);
        Editor editor = pm.edit();
        editor.putString(REVISION, revision);
        editor.commit();
    }

    public static String getCastUrlsTemplate(Context context) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string, not null, when no template was ever set.
        return pm.getString(CAST_URLS_TEMPLATE, "");
    }

    public static void setCastUrlsTemplate(Context context, String url) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pm.edit();
        editor.putString(CAST_URLS_TEMPLATE, url);
        editor.commit();
    }

    public static String getSubscriptionsUrl(Context context) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when nothing was ever set, or after an empty URL was passed to the setter.
        return pm.getString(SUBSCRIPTIONS_URL, null);
    }

    public static void setSubscriptionsUrl(Context context, String url) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pm.edit();
        // An empty or null URL removes the key rather than storing it, so getSubscriptionsUrl
        // returns null again.
        if (TextUtils.isEmpty(url)) {
            editor.remove(SUBSCRIPTIONS_URL);
        } else {
            editor.putString(SUBSCRIPTIONS_URL, url);
        }
        editor.commit();
    }
}
