/*
 * Sizes the full-screen video SurfaceView to the video's aspect ratio at a chosen percentage, or
 * stretches it to the whole display when scaling is off. The scale is a percent, where 0 or less
 * means off. It is kept in the default SharedPreferences and reloaded on each channel change,
 * while the video dimensions come from MediaPlayer's size callback. The scale button toggles
 * scaling, and the zoom controls step it by 10. Each change resizes the view, updates the zoom
 * buttons, asks the owning activity to schedule hiding and saves the value.
 */
package com.norvolin.tvlib.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.norvolin.tvlib.R;

public class ScaleController implements MediaPlayer.OnVideoSizeChangedListener,
        View.OnClickListener {

    private static final String PREF_SCALE = "Scale";

    public final SurfaceView VideoView;
    public final ImageView ScaleButton;
    private final ZoomControls mZoomControl;

    private final int mDisplayWidth;
    private final int mDisplayHeight;
    private final Activity mOwner;

    private int mScale;

    private int mVideoHeight;
    private int mVideoWidth;

    private int mChannelId;

    public ScaleController(Activity activity) {
        mOwner = activity;

        VideoView = (SurfaceView) activity
                .findViewById(R.id.fullscreen_main_video);
        ScaleButton = (ImageView) activity
                .findViewById(R.id.fullscreen_buttons_scale);
        ScaleButton.setOnClickListener(this);

        mZoomControl = (ZoomControls) activity.findViewById(R.id.zoomControls);
        mZoomControl.setVisibility(View.GONE);

        mZoomControl.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScale(mScale + 10);
            }
        });
        mZoomControl.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScale(mScale - 10);
            }
        });

        Display d = mOwner.getWindowManager().getDefaultDisplay();
        mDisplayWidth = d.getWidth();
        mDisplayHeight = d.getHeight();
    }

    public void selectChannel(int ChannelId) {
        if (ChannelId != mChannelId) {
            mChannelId = ChannelId;
            // The video size is unknown until onVideoSizeChanged reports it, so meanwhile the view
            // fills the display and the scale button stays hidden.
            mVideoHeight = 0;
            mVideoWidth = 0;
            mScale = PreferenceManager.getDefaultSharedPreferences(mOwner)
                    .getInt(PREF_SCALE, 0);
            resizeVideoView();
            showScaleControls();
            enableZoomButtons();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        resizeVideoView();
        showScaleControls();
    }

    @Override
    public void onClick(View v) {
        // Acts as a toggle: when scaling is off, setScale switches it on at 100; otherwise this
        // value of 0 turns it off.
        setScale(0);
    }

    private void setScale(int val) {
        // From the off state any request switches scaling on at 100; otherwise the requested value
        // is taken as given.
        mScale = (mScale <= 0) ? 100 : val;
        resizeVideoView();
        enableZoomButtons();
        ((AbstractController.Hideable) mOwner).scheduleHide();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mOwner).edit();
        if (mScale > 0)
            editor.putInt(PREF_SCALE, mScale);
        else
            editor.remove(PREF_SCALE);
        editor.commit();
    }

    private void showScaleControls() {
        int visibility = (mVideoHeight > 0 && mVideoWidth > 0) ? View.VISIBLE
                : View.GONE;
        ScaleButton.setVisibility(visibility);
        mZoomControl.setVisibility(View.GONE);
    }

    private void enableZoomButtons() {
        mZoomControl.setIsZoomInEnabled(mScale < 200);
        // Zoom-out stays enabled while scaling is off (pressing it turns scaling on at 100) and
        // down to 60, since 60 minus 10 leaves 50; zoom-in stops at 200.
        mZoomControl.setIsZoomOutEnabled(mScale <= 0 || mScale > 50);

    }

    private void resizeVideoView() {
        int w, h;
        if (mScale > 0 && mVideoHeight > 0 && mVideoWidth > 0) {
            // Comparing cross products picks the limiting side without division: a display
            // relatively wider than the video is fitted by height. E.g. display 1280x720, video
            // 640x480 at 100: 614400 > 460800, so h = 720 and w = 720*640*100/(480*100) = 960.
            if (mDisplayWidth * mVideoHeight > mVideoWidth * mDisplayHeight) {
                w = mDisplayHeight * mVideoWidth * mScale / (mVideoHeight * 100);
                h = mDisplayHeight * mScale / 100;
            } else {
                w = mDisplayWidth * mScale / 100;
                h = (mDisplayWidth * mVideoHeight * mScale) / (mVideoWidth * 100);
            }
            ScaleButton.setImageLevel(1);
        } else {
            w = mDisplayWidth;
            h = mDisplayHeight;
            ScaleButton.setImageLevel(0);
        }

        ViewGroup.LayoutParams lp = VideoView.getLayoutParams();

        // Layout is requested only when the size actually changes.
        if ((lp.width != w) || (lp.height != h)) {
            lp.width = w;
            lp.height = h;
            VideoView.getParent().requestLayout();
        }
    }
}
