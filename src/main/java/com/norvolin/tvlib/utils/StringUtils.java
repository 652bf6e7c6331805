/*
 * Provides string helpers for status lines with a bold timestamp, relative URLs resolved against
 * the application's base URL, time-span words localized through a string resource, and
 * URL-encoding with spaces turned into underscores.
 */
package com.norvolin.tvlib.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.TvApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class StringUtils {

    private static final String TAG = "StringUtils";

    private static SimpleDateFormat format = new SimpleDateFormat("HH:mm");

    public static Spannable makeLine(Date updated, String descr) {

        String date = format.format(updated);
        // E.g. 14:05 and "Loaded" give "14:05: Loaded\n", with only "14:05" in bold.
        Spannable str = new SpannableString(date + ": " + descr + "\n");
        str.setSpan(new StyleSpan(Typeface.DEFAULT_BOLD.getStyle()), 0,
                date.length(), 0);
        return str;
    }

    public static String convertUrl(String url) {

        // Absolute http and rtsp URLs, and empty or null input, pass through unchanged.
        if (!TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("rtsp://")) {
            try {
                url = new URL(TvApplication.getBaseUrl(), url).toString();
            } catch (MalformedURLException e) {
                Log.d(TAG, "convert url('" + url + "') failed:" + e);
            } catch (Throwable t) {
                Log.e(TAG, "convert url('" + url + "') failed:" + t);
                url = null;
            }
        }
        return url;
    }

    private static final String[] spanValue = {
            "day", "hour", "minute", "month", "week", "year"
    };

    private static String[] spanTranslation;

    public static String translateTimeSpan(final String timeSpan) {
        try {
            // binarySearch needs spanValue kept in alphabetical order, and R.array.time_spans must
            // list its translations in that same order. An unknown word gives a negative index,
            // and the resulting exception falls through to returning the input unchanged.
            int idSpan = Arrays.binarySearch(spanValue, timeSpan.toLowerCase());
            if (spanTranslation == null)
                spanTranslation = TvApplication.getInstance().getResources().getStringArray(R.array.time_spans);
            return spanTranslation[idSpan];
        } catch (Throwable t) {
            return timeSpan;
        }

    }

    private static final String strEmpty = new String();

    public static String urlEncode(String text) {
        String res;
        try {
            // E.g. "Hello World!" becomes "Hello_World%21"; failures such as null input return the
            // shared empty string.
            res = URLEncoder.encode(text.replace(' ', '_'), "UTF-8");
        } catch (Throwable t) {
            res = strEmpty;
        }
        return (res);
    }
}
