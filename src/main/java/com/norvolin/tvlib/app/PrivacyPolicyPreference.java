/*
 * Shows a fixed privacy-policy alert in place of the standard DialogPreference dialog. The alert
 * is built once at construction and showDialog only shows it. The instance-state pair saves
 * whether the alert was open, dismisses it, and reopens it on restore.
 */
package com.norvolin.tvlib.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.norvolin.tvlib.R;

public class PrivacyPolicyPreference extends DialogPreference {
    private static final String DIALOG_SHOWN = "DIALOG_SHOWN";
    private AlertDialog dialog;

    public PrivacyPolicyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PrivacyPolicyPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.privacy_policy);
        builder.setMessage(R.string.privacy_policy_text);
        builder.setPositiveButton(android.R.string.ok, null);

        dialog = builder.create();
    }

    @Override
    protected void showDialog(Bundle state) {
        dialog.show();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle carries the flag; any other state is ignored.
        if ((state != null) && (state instanceof Bundle)) {
            Bundle inState = (Bundle) state;
            boolean isShowing = inState.getBoolean(DIALOG_SHOWN, false);
            if (isShowing) {
                dialog.show();
            }
        }

        // The superclass receives null rather than this Bundle, which it did not produce.
        super.onRestoreInstanceState(null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass result is discarded; only the flag Bundle is returned.
        super.onSaveInstanceState();
        Bundle bundle = new Bundle(1);
        boolean isShowing = dialog.isShowing();
        bundle.putBoolean(DIALOG_SHOWN, isShowing);
        if (isShowing) {
            // Closed now and reopened by onRestoreInstanceState when the flag reads true.
            dialog.dismiss();
        }
        return bundle;
    }
}
