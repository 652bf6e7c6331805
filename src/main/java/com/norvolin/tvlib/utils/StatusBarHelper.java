/*
 * Shows or hides the status bar by setting system UI visibility flags on any given view.
 */
package com.norvolin.tvlib.utils;

import android.view.View;

public abstract class StatusBarHelper {

    public static void showHcStatusBar(View anyView) {
        anyView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
    }

    public static void hideHcStatusBar(View anyView) {
        anyView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
    }
}
