/*
 * Static helpers that set the text of the android.R.id.title view in a given activity, from either
 * a string resource or a char sequence.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.widget.TextView;

public class SpbTitleActivity {
    public static void setTitle(Activity a, int resid) {
    	TextView tv = getTitleTextView(a);
    	tv.setText(resid);
    }
    public static void setTitle(Activity a, CharSequence title) {    	
    	TextView tv = getTitleTextView(a);
    	tv.setText(title);
    }
    private static TextView getTitleTextView(Activity a) {
    	return (TextView)a.findViewById(android.R.id.title);
    }
}
