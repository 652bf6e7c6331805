/*
 * Main screen that adds three things: a blocking no-channels dialog, a subscriptions menu action,
 * and APN restoration on exit. When the sync state reports no channels, the progress indicator and
 * other dialogs are cleared. A non-cancelable alert then appears, and dismissing it finishes the
 * activity. Finishing in turn triggers the APN restore in onDestroy.
 */
package com.norvolin.tv.digivive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MenuItem;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.activity.MainScreenActivity;
import com.norvolin.tvlib.generic.Sync2;
import com.norvolin.tvlib.sync.SyncUtil;
import com.norvolin.tvlibauth.SubscriptionsActivity;
import com.norvolin.tvlibauth.SubscriptionsDownloadTask;
import com.norvolin.tvlibauth.TvApplicationUseAuth;

public class DigiviveMainActivity extends MainScreenActivity {
    public static final int DIALOG_NO_CHANNELS = 6;

    @Override
    protected void onDestroy() {
        // Only restore when the activity is really finishing, not when it is destroyed for
        // recreation, so the custom APN stays in place across such restarts.
        if (isFinishing()) {
            DigiviveTvApplication.getInstance().restoreDefaultApn();
        }
        super.onDestroy();
    }

    @Override
    protected void handleStateChange() {
        int syncState = Sync2.State.query(this);

        if (syncState == Sync2.State.NO_CHANNELS) {
            setProgressVisibile(false);
            // Clear other dialogs first so that the no-channels alert is the only one on screen.
            removeDialogs();
            showDialog(DIALOG_NO_CHANNELS);
        } else {
            super.handleStateChange();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.summary:
                String subscriptionsUrl = SyncUtil.getSubscriptionsUrl(this);
                // Without a configured subscriptions URL the item does nothing, but it is still
                // reported as handled.
                if (!TextUtils.isEmpty(subscriptionsUrl)) {
                    new SubscriptionsDownloadTask(TvApplicationUseAuth.getXmlDownloader(), this, subscriptionsUrl, SubscriptionsActivity.class, R.string.no_subscriptions).submit();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_NO_CHANNELS:
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(Sync2.State.queryMessage(this))
                        .setNegativeButton(android.R.string.ok, this)
                        .setCancelable(false)
                        .create();
                // Finishing on dismiss makes the alert final: the user cannot stay on this screen
                // without channels.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        DigiviveMainActivity.this.finish();
                    }
                });

                dialog = alertDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
