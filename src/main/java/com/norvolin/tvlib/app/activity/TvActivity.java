/*
 * Base activity that holds back a Dialog until the activity is resumed and sends numbered dialogs
 * to TvApplication. mCtResume counts resumes minus pauses. showDialog shows a dialog at once when
 * the count is positive; otherwise it keeps the dialog as pending, and onResume shows it.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.norvolin.tvlib.generic.TvApplication;

public abstract class TvActivity extends Activity
{
    private Dialog mPendingDialog;
    /**
     * Reset to zero in onCreate and onDestroy; it is positive only between onResume and onPause.
     */
    private int    mCtResume;

    public void showDialog(Dialog dlg) {
        dlg.setOwnerActivity(this);
        if(mCtResume > 0) {
            dlg.show();
        } else {
            // Only one dialog is kept pending, so a second call before resuming replaces the
            // first, which is then never shown.
            mPendingDialog = dlg;
        }
    }
    public void dismissDialog(Dialog dlg) {
    	// Clearing the pending reference stops onResume from showing a dialog that was already
    	// dismissed.
    	if(mPendingDialog == dlg) {
    		mPendingDialog = null;
    	}
    	try {
    		if(dlg.isShowing()) {
    			dlg.dismiss();
    		}
    	} catch (Throwable e) {
    	}
    }
    public void play() {}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mCtResume = 0;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mCtResume = 0;
    }
    
	@Override
    protected void onResume() {
        // The count rises before super.onResume, so dialogs shown during resume appear at once.
        ++mCtResume;
        if(mCtResume > 0 && mPendingDialog != null) {
            mPendingDialog.show();
            mPendingDialog = null;
        }
        super.onResume();
    }

	@Override
    protected void onPause() {
        super.onPause();
        --mCtResume;
    }

    /**
     * Dialog handling
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return TvApplication.getInstance().CreateDialog(this, id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TvApplication.getInstance().PrepareDialog(this, id, dialog);
    }
}
