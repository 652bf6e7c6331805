/*
 * Ad controller that plays a Vdopia preroll while the loading page is shown. mShowAd is true from
 * the preroll request until the preroll ends, fails, or the loading page finishes, and IsWaiting
 * exposes it so the fullscreen activity can hold the stream url. When the preroll ends, the owning
 * activity gets onPrepared(null), which starts the held stream.
 */
package com.norvolin.tv.digivivefree;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ViewFlipper;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.utils.AdController;
import com.vdopia.android.preroll.VDO;

public class VdopiaAdController extends AdController implements VDO.PrerollAdEventListener {

	private boolean	mShowAd;
	
	public VdopiaAdController(Activity owner, ViewFlipper MainFlipper) {
		super(owner, MainFlipper);
	}

	@Override
	public void showLoadingPage(VideoStream stream, boolean lowQuality, boolean skipBanner) {
		// The base class always gets skipBanner as true; the caller's value decides only whether a
		// preroll is requested.
		super.showLoadingPage(stream, lowQuality, true);

		if (skipBanner) {
			mShowAd = false;
		} else {
			VDO.setListener(this);
			VDO.requestPreroll(mFlipper.getContext(), 5);

			mShowAd = true;
		}
	}
	
	@Override
	public void endPreroll() {
		// The cast below assumes the flipper's context implements MediaPlayer.OnPreparedListener;
		// any other context throws ClassCastException.
		mShowAd = false;
		VDO.setListener(null);
//Perform bad hack
		((MediaPlayer.OnPreparedListener) mFlipper.getContext()).onPrepared(null);	

		// Shows again the waiting indicator that startPreroll hid.
		View v = mFlipper.getCurrentView().findViewById(R.id.waiting);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void noPreroll(int ErrorCode) {
		// A missing or failed preroll follows the same path as a finished one, so the held stream
		// still starts.
		endPreroll();
	}

	@Override
	public void startPreroll() {
		View v = mFlipper.getCurrentView().findViewById(R.id.waiting);
		if (v != null) {
			v.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void finishLoadingPage() {
		super.finishLoadingPage();

		VDO.setListener(null);
		// Stops any running preroll when the loading page closes and drops the waiting state.
		VDO.endPreroll();
		mShowAd = false;
	}
	
	@Override
	public boolean IsWaiting() {
		return mShowAd;
	}
}
