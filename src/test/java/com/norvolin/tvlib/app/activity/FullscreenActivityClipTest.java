/*
 * Robolectric tests of the fullscreen player for clips. playClip gives every media source a 95000
 * ms duration and a 100 ms preparation delay, then goes to the main screen's clip list, taps a row
 * and starts the player that tap asks for. play polls a condition while moving the main looper
 * clock on by 100 ms per poll, so the shadow media player's scheduled prepare, progress and
 * completion events happen. mediaPlayer reads the activity's private mPlayer field to check its
 * state.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tv.digivivefree.DigiviveFreeFullscreenActivity;
import com.norvolin.tvlib.ClipListAdapterTest;
import com.norvolin.tvlib.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityClipTest extends AppFlow {

    /** Taps the main screen's clip at that row and starts the player it asks for. */
    private ActivityController<? extends Activity> playClip(int row) throws Exception {
        // ShadowMediaPlayer.MediaInfo takes duration and preparation delay in milliseconds; the
        // timeline max asserted later is this 95000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 100));
        Activity main = startToMainScreen();
        ClipListAdapterTest.selectChannel(main, "Clips");
        ListView clips = ClipListAdapterTest.clipsShown(main);
        // The item id passed is the list's own id for that row, as a real tap would pass.
        clips.performItemClick(clips.getChildAt(row), row, clips.getItemIdAtPosition(row));
        ActivityController<? extends Activity> player = started(main);
        // The tap must open DigiviveFreeFullscreenActivity.
        assertTrue(player.get() instanceof DigiviveFreeFullscreenActivity);
        return player;
    }

    private static MediaPlayer mediaPlayer(Activity player) {
        // Reads the private field by name, so renaming mPlayer in the activity breaks this helper.
        return ReflectionHelpers.getField(player, "mPlayer");
    }

    private static void play(String what, Callable<Boolean> until) throws Exception {
        Screens.waitFor(what, () -> {
            // Each poll moves the looper clock 100 ms. Reaching completion from 90000 ms in a
            // 95000 ms clip takes about fifty polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return until.call();
        });
    }

    @Test
    public void clipPlaysWithTimelinePausesSeeksAndEnds() throws Exception {
        ActivityController<? extends Activity> controller = playClip(0);
        Activity player = controller.get();
        MediaPlayer mp = mediaPlayer(player);
        play("playing", mp::isPlaying);
        // Row 0 plays clip 101 from the local server's vod path.
        assertTrue(playedUrl(player).startsWith("rtsp://localhost:8765/vod/101_low?"));
        SeekBar timeline = (SeekBar) player.findViewById(R.id.timeline);
        assertEquals(View.VISIBLE, player.findViewById(R.id.vod_controls).getVisibility());
        // The timeline's maximum equals the clip duration in milliseconds.
        assertEquals(95000, timeline.getMax());

        // The pause button toggles: a first click pauses, a second resumes.
        player.findViewById(R.id.fullscreen_buttons_pause).performClick();
        play("paused", () -> !mp.isPlaying());
        player.findViewById(R.id.fullscreen_buttons_pause).performClick();
        play("resumed", mp::isPlaying);

        // The drag is replayed through the listener: start tracking, set progress, stop tracking,
        // after which the player seeks to 90000.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(timeline).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(timeline);
        timeline.setProgress(90000);
        drag.onStopTrackingTouch(timeline);
        play("seeked", () -> mp.getCurrentPosition() >= 90000);
        // Playback reaches the end of the 95000 ms clip, and completion finishes the activity.
        play("completed", player::isFinishing);
        controller.pause().stop();
        // One stats request follows the stop, naming the played clip.
        Screens.waitFor("stats", () -> server.getRequests("/stats").size() == 1);
        assertEquals("clip-101", server.getRequests("/stats").get(0).query().get("clip"));
    }

    @Test
    public void channelsPanelShowsClipsAndTapPlaysOne() throws Exception {
        ActivityController<? extends Activity> controller = playClip(0);
        Activity player = controller.get();
        // The grid button opens the panel that lists the feed's clips as a gallery.
        player.findViewById(R.id.fullscreen_buttons_grid).performClick();
        Gallery clips = (Gallery) player.findViewById(R.id.vod_clip_list);
        Screens.waitFor("clips", () -> clips.isShown() && clips.getChildCount() > 1);
        assertEquals("[Morning Run, City Lights, Harbour Tour]", Screens.texts(clips).toString());
        // Tapping the second clip starts a new player intent instead of switching in place.
        clips.performItemClick(clips.getChildAt(1), 1, clips.getItemIdAtPosition(1));
        Screens.waitFor("next clip", () -> shadowOf(player).peekNextStartedActivity() != null);
        // That intent goes to the same controller as a new intent, so the running player takes the
        // next clip.
        controller.newIntent(shadowOf(player).getNextStartedActivity());
        // The wait ends only when both the URL names clip 102 and the player is playing.
        play("next clip", () -> playedUrl(player).startsWith("rtsp://localhost:8765/vod/102?")
                && mediaPlayer(player).isPlaying());
    }
}
