/*
 * Builds a progress dialog with an info icon, a title and a message. Cancelling is either turned
 * off or reported to a handler as an empty message.
 */
package com.norvolin.tvlib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

public class ParseProgressDialog {
    public final static int NO_CANCEL = -1;

    public static Dialog makeDialog(Activity activity, String title, String message,
            final Handler handler, final int onCancel) {
        ProgressDialog progressDialog = new ProgressDialog(activity);

        progressDialog.setIcon(android.R.drawable.ic_dialog_info);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);

        // onCancel is also the message code. NO_CANCEL makes the dialog impossible to cancel, and
        // handler is never used. Any other value, such as 5, makes it cancelable and sends what 5
        // to handler on cancel.
        if (NO_CANCEL == onCancel) {
            progressDialog.setCancelable(false);
        } else {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    handler.sendEmptyMessage(onCancel);
                }
            });
        }

        return progressDialog;
    }
}
