/*
 * Shows a channel preview image based on the application's preview cache. Resume registers this
 * object as the cache's observer and Pause removes it. Show selects a channel in the cache, and
 * BlankScreen clears the selection. As a MessageQueue.IdleHandler, queueIdle reads the selected
 * preview and shows it; when there is none it falls back to the default drawable and shows the
 * progress bar.
 */
package com.norvolin.tvlib;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.MessageQueue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvolin.tvlib.generic.TvApplication;

public class ChannelPreview implements MessageQueue.IdleHandler {
	public final ImageView	mImageView;
	public final TextView mNoteView;
	public final ProgressBar	progressBar;

	/**
	 * The drawable the layout provides, captured at construction and restored whenever the view is
	 * blanked.
	 */
	private final Drawable	mDefaultImage;

	/**
	 * Starts true because the view first shows the default image; it avoids setting the same
	 * drawable again.
	 */
	private boolean	mBlankScreen;

	public ChannelPreview(Activity owner) {
		mImageView = (ImageView)owner.findViewById(R.id.preview);
		mNoteView = (TextView) owner.findViewById(R.id.channel_disabled_text);
		progressBar = (ProgressBar)owner.findViewById(R.id.preview_progress_bar);
		mDefaultImage = mImageView.getDrawable();

		mBlankScreen = true;
	}

	public void Resume() {
		TvApplication.getPreviewCache().setObserver(this);
	}

	public void Pause() {
		TvApplication.getPreviewCache().removeObserver(this);
		progressBar.setVisibility(View.GONE);
	}

	public void BlankScreen() {
		if (!mBlankScreen) {
			mBlankScreen = true;
			mImageView.setImageDrawable(mDefaultImage);
		}
		progressBar.setVisibility(View.GONE);
		// Channel 0 with a null url clears the cache's selection.
		TvApplication.getPreviewCache().selectChannel(0, null);
	}

	public void Show(int idChannel, String URL) {
		TvApplication.getPreviewCache().selectChannel(idChannel, URL);
	}

	@Override
	public boolean queueIdle() {
		Drawable image = TvApplication.getPreviewCache().getSelectedPreview();

		if (image == null) {
			if (!mBlankScreen) {
				mBlankScreen = true;
				mImageView.setImageDrawable(mDefaultImage);
			}
			progressBar.setVisibility(View.VISIBLE);
		} else {
			mBlankScreen = false;
			progressBar.setVisibility(View.GONE);
			mImageView.setImageDrawable(image);	
		}

		// Returning false removes this idle handler after one run, so it has to be added again to
		// handle the next change.
		return false;
	}
}
