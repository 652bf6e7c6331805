/*
 * Holds back the stream start while the ad controller reports IsWaiting, keeping the url in
 * mDelayedUrl. The held url is started when onPrepared receives a null player, which
 * VdopiaAdController.endPreroll sends when the preroll is over.
 */
package com.norvolin.tv.digivivefree;

import android.media.MediaPlayer;
import android.widget.ViewFlipper;

import com.norvolin.tvlib.app.activity.FullscreenActivity;
import com.norvolin.tvlib.utils.AdController;

public class DigiviveFreeFullscreenActivity extends FullscreenActivity {

	private String mDelayedUrl;

	@Override
	protected AdController createAdController(ViewFlipper flipper) {
		return new VdopiaAdController(this, flipper);
	}

	@Override
	protected void startStream(String Url) {
		if (mAdController.IsWaiting()) {
			mDelayedUrl = Url;
		} else {
			super.startStream(Url);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == null) {
			// A null player marks the end of the preroll rather than a prepared stream, so the
			// held url is started and then cleared.
			super.startStream(mDelayedUrl);
			mDelayedUrl = null;
		}
		super.onPrepared(mp);
	}
}
