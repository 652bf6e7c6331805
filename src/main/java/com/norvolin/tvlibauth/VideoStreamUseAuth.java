/*
 * A video stream subclass that adds authorization-aware opening, URL choice by quality setting and
 * a trial bit kept in Flags. Open checks operator permission first, stores the favourite/routing
 * choice in bit 0x1, then either hands the stream to the application's stream XML processing or
 * starts fullscreen playback. Both constructors defer to the base class.
 */
package com.norvolin.tvlibauth;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norvolin.tvlib.app.activity.MainScreenActivity;
import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.TvApplication;

public class VideoStreamUseAuth extends VideoStream {

	public VideoStreamUseAuth(Cursor channel, Cursor clip) {
		super(channel, clip);
	}

	public static final Parcelable.Creator<VideoStreamUseAuth> CREATOR = new Parcelable.Creator<VideoStreamUseAuth>() {
		@Override
		public VideoStreamUseAuth createFromParcel(Parcel in) {
			return new VideoStreamUseAuth(in);
		}

		@Override
		public VideoStreamUseAuth[] newArray(int size) {
			return new VideoStreamUseAuth[size];
		}
	};

	protected VideoStreamUseAuth(Parcel in) {
		super(in);
	}

	@Override
	public void Open(final TvActivity ctx, boolean byFavouriteOrouting) {
		if (!TvApplication.isOperatorAllowed()) {
			if (ctx instanceof MainScreenActivity) {
				// only MainScreenActivity shows the dialog when the operator is not allowed
				ctx.showDialog(5);
			}
			return;
		}
		// bit 0x1 of Flags tells whether the banner is skipped
		if (byFavouriteOrouting)
			Flags |= 1;
		else
			Flags &= ~1;

		// Only a negative Duration with authorization enabled goes through processStreamXml; any
		// other case starts fullscreen playback directly.
		if (Duration < 0 && TvApplication.useStreamAuthorization()) {
			TvApplicationUseAuth.getInstance().processStreamXml(ctx, this);
		} else
			startFullscreenActivity(ctx);
	}

	/**
	 * Uses whichever URL is non-empty; only when both are set does the LOW_QUALITY preference
	 * decide, so with both set and the preference unset, Url is returned.
	 */
	String getUrl() {
		String result;
		if (TextUtils.isEmpty(UrlLow))
			result = Url;
		else if (TextUtils.isEmpty(Url))
			result = UrlLow;
		else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TvApplication.getInstance());
			boolean isLowQuality = pref.getBoolean("LOW_QUALITY", false);
			result = isLowQuality ? UrlLow : Url;
		}
		return result;
	}

	/**
	 * Bit 0x2 is separate from bit 0x1, so setTrial changes only this bit.
	 */
	private static final long FLAG_IS_TRIAL = 0x2;
	public boolean isTrial() {
		return (Flags & FLAG_IS_TRIAL) != 0;
	}
	public void setTrial(boolean b) {
		if (b)
			Flags |= FLAG_IS_TRIAL;
		else
			Flags &= ~FLAG_IS_TRIAL;
	}

	void setRtspUrl(String rtspUrl) {
		this.rtspUrl = rtspUrl;
	}
}
