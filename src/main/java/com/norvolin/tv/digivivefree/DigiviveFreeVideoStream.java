/*
 * Parcelable video stream for the free variant whose fullscreen playback opens
 * DigiviveFreeFullscreenActivity, where playback waits for preroll ads. Its CREATOR rebuilds
 * parcels as DigiviveFreeVideoStream, so the subclass is kept when the stream travels inside an
 * intent.
 */
package com.norvolin.tv.digivivefree;

import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvolin.tv.digivive.DigiviveVideoStream;
import com.norvolin.tvlib.app.activity.TvActivity;

public class DigiviveFreeVideoStream extends DigiviveVideoStream {

	public static final Parcelable.Creator<DigiviveVideoStream> CREATOR = new Parcelable.Creator<DigiviveVideoStream>() {
		@Override
		public DigiviveVideoStream createFromParcel(Parcel in) {
			return new DigiviveFreeVideoStream(in);
		}

		@Override
		public DigiviveVideoStream[] newArray(int size) {
			return new DigiviveFreeVideoStream[size];
		}
	};

	public DigiviveFreeVideoStream(Cursor channel, Cursor clip) {
		super(channel, clip);
	}

	protected DigiviveFreeVideoStream(Parcel in) {
		super(in);		
	}

	@Override
	public void startFullscreenActivity(TvActivity ctx) {
		Intent intent = new Intent(ctx, DigiviveFreeFullscreenActivity.class);
		// The stream itself goes in as a Parcelable extra under EXTRA_INTENT; on the receiving
		// side it is rebuilt through CREATOR.
		intent.putExtra(Intent.EXTRA_INTENT, this);
		ctx.startActivity(intent);
	}
}
