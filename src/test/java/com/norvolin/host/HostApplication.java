package com.norvolin.host;

import android.media.MediaPlayer;

import com.norvolin.tv.digivivefree.DigiviveFreeTvApplication;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: Android creates the manifest's providers before Application.onCreate; Robolectric creates them
 * lazily, so TvProvider2 is created here first, as a device would.
 * Robolectric's MediaPlayer plays only sources it has media info for: every stream plays as a live
 * stream of an hour that reports a 320x240 video size once playing, as a device's player does.
 */
public class HostApplication extends DigiviveFreeTvApplication {

    public static final int VIDEO_WIDTH = 320, VIDEO_HEIGHT = 240;

    @Override
    public void onCreate() {
        getContentResolver().acquireContentProviderClient(getPackageName()).close();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600 * 1000, 0);
            info.scheduleEventAtOffset(1, (mp, shadow) -> {
                MediaPlayer.OnVideoSizeChangedListener listener =
                        ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
                if (listener != null)
                    listener.onVideoSizeChanged(mp, VIDEO_WIDTH, VIDEO_HEIGHT);
            });
            return info;
        });
        super.onCreate();
    }
}
