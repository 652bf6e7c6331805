/*
 * Maps the music stream volume onto the controller's display scale from AbstractController, in
 * steps of 880 units, and toggles mute from the volume icon. Reads convert the stream volume up to
 * that scale, and writes convert it back with rounding. The icon shows level 1 while the stream is
 * silent.
 */
package com.norvolin.tvlib.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

public class VolumeController extends AbstractController implements View.OnClickListener {

    private final int VOL_STEPS = 10;
    private final int VOL_FACTOR = (10 * 88);
    private final int MAX_VOL;
    private AudioManager audioManager;

    private ImageView volumeIcon;

    /**
     * Stream volume saved by the last mute and restored on unmute.
     */
    private int oldValue;

    public VolumeController(final Activity activity, final ImageView anchor,
                      final Hideable hideWorker, final ImageView volumeIcon) {
        super(activity, anchor, hideWorker);
        this.volumeIcon = volumeIcon;
        this.volumeIcon.setOnClickListener(this);
        audioManager = (AudioManager) activity
                .getSystemService(Context.AUDIO_SERVICE);
        MAX_VOL = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        updateCurrentLevel(false);
    }

    @Override
    protected void updateCurrentLevel(boolean restartControlHiding) {
        super.updateCurrentLevel(restartControlHiding);
        volumeIcon
                .setImageLevel((audioManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC) == 0) ? 1
                        : 0);
    }

    public void mute() {
        // At volume 0 a click unmutes, restoring the saved level even if the silence was set
        // elsewhere.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldValue,
                    0);
        } else {
            oldValue = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        updateCurrentLevel(true);
    }

    @Override
    public void changeLevel(final boolean increase) {
        int val = getLevel();
        if (increase) {
            val = Math.min(val + VOL_FACTOR, DISPLAY_MAX);
        } else {
            val = Math.max(val - VOL_FACTOR, 0);
        }
        setLevel(val, DISPLAY_MAX);
    }

    @Override
    public void setLevel(int val, int range) {
        // Rounds to the nearest stream step; e.g. MAX_VOL 15, val 4400, range 8800: (66000 + 4400)
        // / 8800 = 8.
        val = (MAX_VOL * val + (range >> 1)) / range;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
    }

    @Override
    public int getLevel() {
        int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Scales to 0..8800, adds half a step and floors to a multiple of 880, which snaps to the
        // nearest step; e.g. MAX_VOL 15, volume 7: (61600 + 7) / 15 = 4107, plus 440 gives 4547,
        // floored to 4400.
        cur = (cur * (VOL_FACTOR * VOL_STEPS) + (MAX_VOL >> 1)) / MAX_VOL + 440;
        return cur / VOL_FACTOR * VOL_FACTOR;
    }

    @Override
    public void onClick(final View v) {
        mute();
    }
}
