/*
 * Drives the fullscreen player that watch starts from the main screen's first channel. The
 * flipper's current page, named through page, shows where the player is. It starts on the low
 * stream at 120 kbit/s and switches to 400 kbit/s on a quality change. Playback works because
 * HostApplication makes every stream play and report a 320x240 size. The tests cover the
 * authorized URL, the control pages, the limit of three player errors, and the statistics sent on
 * leaving.
 */
package com.norvolin.tv.digivivefree;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Guide;
import com.norvolin.host.Screens;
import com.norvolin.tvlib.R;

import java.time.LocalTime;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigiviveFreeFullscreenActivityTest extends AppFlow {

    /**
     * The current page is given as its resource entry name, so assertions compare layout names
     * such as "fullscreen_main_empty" instead of numeric ids.
     */
    private static String page(Activity player) {
        ViewFlipper flipper = (ViewFlipper) player.findViewById(R.id.fullscreen_main_flipper);
        return player.getResources().getResourceEntryName(flipper.getCurrentView().getId());
    }

    @Test
    public void freeChannelPlaysTheAuthorizedStream() throws Exception {
        // The stream's own query, with an escaped space, comes first and stays escaped.
        replaceInContent("backend.xml", "live/1_low\"", "live/1_low?title=a%20b\"");
        Activity player = watch(startToMainScreen(), 0).get();
        assertTrue(player instanceof DigiviveFreeFullscreenActivity);
        assertEquals("fullscreen_main_loading_nobanner", page(player));
        // Before playback only the channel name and the low stream's 120 kbit/s are shown.
        assertEquals("[News 24, 120 kbit/s]", Screens.texts(player.getWindow().getDecorView()).toString());
        waitForPlayback(player);
        assertEquals("fullscreen_main_empty", page(player));
        // The stream's own query stays first with %20 intact, and pid is appended with '&'. The
        // failure message shows the played URL.
        assertTrue(playedUrl(player), playedUrl(player).startsWith("rtsp://localhost:8765/live/1_low?title=a%20b&pid="));
        // Exactly one authorization request for the low stream, none repeated.
        assertEquals(1, server.getRequests("/streams/1_low.xml").size());
    }

    @Test
    public void controlsSwitchQualityVolumeScaleAndChannels() throws Exception {
        // Writing into the content root puts the guide under sync/casts/, where the app reads day
        // files.
        Guide.writeGuide(content("."));
        ActivityController<? extends Activity> controller = watch(startToMainScreen(), 0);
        Activity player = controller.get();
        waitForPlayback(player);

        click(player, R.id.fullscreen_main_empty);
        assertEquals("fullscreen_main_buttons", page(player));

        // scale: shown once the video size is known; 100 % then the whole screen again
        View scale = player.findViewById(R.id.fullscreen_buttons_scale);
        // The scale button is visible because the media info reports a 320x240 video size once
        // playing.
        assertEquals(View.VISIBLE, scale.getVisibility());
        SurfaceView video = (SurfaceView) player.findViewById(R.id.fullscreen_main_video);
        int fullHeight = video.getLayoutParams().height;
        scale.performClick();
        // The first click sets the video to its own size, so the height differs. The second click
        // returns it to the full-screen height.
        assertNotEquals(fullHeight, video.getLayoutParams().height);
        scale.performClick();
        assertEquals(fullHeight, video.getLayoutParams().height);

        // volume: a key raises it, the icon mutes it
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        click(player, R.id.fullscreen_buttons_volume);
        assertEquals("fullscreen_main_volume", page(player));
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // onKeyDown is called directly on the activity, so the player's own key handling raises
        // the music stream.
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before);
        click(player, R.id.volume_icon);
        // The icon sets the music stream to 0 instead of lowering it one step.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // grid: the channels with the preview of the current one, titled with the programme on air
        click(player, R.id.fullscreen_main_empty);
        click(player, R.id.fullscreen_buttons_grid);
        assertEquals("fullscreen_main_channels", page(player));
        TextView title = (TextView) player.findViewById(R.id.channel_info);
        ImageView preview = (ImageView) player.findViewById(R.id.preview);
        Screens.waitFor("title", () -> title.getText().length() > 0 && preview.getDrawable() instanceof BitmapDrawable);
        int hour = LocalTime.now().getHour();
        // The guide has "News HH" for hours 0 to 22 and "Late News" from 23:00. For example, at
        // 14:20 the title must be "News 14".
        assertEquals(hour < 23 ? String.format("News %02d", hour) : "Late News", title.getText().toString());
        // a channel with no programmes is titled with its name
        ((AdapterView<?>) player.findViewById(R.id.channels)).setSelection(3);
        Screens.waitFor("Sport Eins", () -> title.getText().toString().equals("Sport Eins"));

        // quality: the normal stream is authorized again and played
        click(player, R.id.fullscreen_main_empty);
        click(player, R.id.fullscreen_buttons_quality);
        // The quality click starts the player again. The test waits for that intent and delivers
        // it to the same activity through newIntent.
        Screens.waitFor("stream", () -> shadowOf(player).peekNextStartedActivity() != null);
        controller.newIntent(shadowOf(player).getNextStartedActivity());
        // After the switch the shown bandwidth is the normal stream's 400 kbit/s.
        assertEquals("[News 24, 400 kbit/s]", Screens.texts(player.getWindow().getDecorView()).toString());
        waitForPlayback(player);
        // The normal stream's path is /live/1, unlike the earlier /live/1_low.
        assertTrue(playedUrl(player), playedUrl(player).startsWith("rtsp://localhost:8765/live/1?"));

        click(player, R.id.fullscreen_main_empty);
        click(player, R.id.fullscreen_buttons_exit);
        assertTrue(player.isFinishing());
    }

    @Test
    public void thirdPlayerErrorClosesThePlayer() throws Exception {
        Activity player = watch(startToMainScreen(), 0).get();
        waitForPlayback(player);
        // The player's MediaPlayer is read from its field so its shadow can fire error callbacks.
        MediaPlayer mp = ReflectionHelpers.getField(player, "mPlayer");
        shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Two errors leave the player open, and the third shows the cannot-open toast and finishes
        // it.
        assertTrue(!player.isFinishing());
        shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(player.getString(R.string.cannot_open_channel), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingThePlayerSendsStatistics() throws Exception {
        ActivityController<? extends Activity> controller = watch(startToMainScreen(), 0);
        waitForPlayback(controller.get());
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        // The lifecycle is driven to stopped after finishing, and only then are the statistics
        // awaited.
        controller.pause().stop();
        Screens.waitFor("stats", () -> server.getRequests("/stats").size() > 0);
        Map<String, String> stats = server.getRequests("/stats").get(0).query();
        assertEquals("1", stats.get("channel"));
        // The values match the first channel and the low stream's 120 kbit/s that watch started.
        assertEquals("120", stats.get("bandwidth"));
        assertEquals("false", stats.get("trial"));
        // The query values are numbers as text. parseInt throws if one is absent, which also fails
        // the test. Buffering must be above zero and not longer than the whole duration.
        assertTrue(Integer.parseInt(stats.get("duration")) >= Integer.parseInt(stats.get("buffering")));
        assertTrue(Integer.parseInt(stats.get("buffering")) > 0);
    }
}
