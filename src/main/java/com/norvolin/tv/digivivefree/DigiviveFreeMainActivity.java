/*
 * Checks the pre-app banner on creation and handles the redirect sync state by opening the
 * redirect url in a web view.
 */
package com.norvolin.tv.digivivefree;

import android.os.Bundle;

import com.norvolin.tv.digivive.DigiviveMainActivity;
import com.norvolin.tvlib.generic.Sync2;

public class DigiviveFreeMainActivity extends DigiviveMainActivity {

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DigiviveFreeTvApplication.getInstance().showPreAppBanner(this);
	}

	@Override
	protected void handleStateChange() {
		// If showRedirect returns false (the view was already opened once, or the activity could
		// not be started), this activity finishes.
		if (Sync2.State.query(this) == DigiviveFreeTvApplication.SYNC_STATE_REDIRECT) {
			if (DigiviveFreeTvApplication.getInstance().showRedirect(this, Sync2.State.queryMessage(this))) {
				setProgressVisibile(false);
				removeDialogs();
			} else {
				finish();
			}
		} else {
			super.handleStateChange();
		}
	}
}
