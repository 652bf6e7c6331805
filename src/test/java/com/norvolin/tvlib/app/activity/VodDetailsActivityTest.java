/*
 * Checks the clip details screen that opens from the clip list on the main screen. It opens on a
 * long press or on the row's info button, plays a clip on tap, and takes a new intent for another
 * clip. The tests pick the Clips channel through the ClipListAdapterTest helpers and follow each
 * started activity with the harness's next and started.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tv.digivivefree.DigiviveFreeFullscreenActivity;
import com.norvolin.tvlib.ClipListAdapterTest;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.database.VideoStream;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VodDetailsActivityTest extends AppFlow {

    /**
     * Polls until the details list holds exactly one row, the single clip a details screen shows,
     * and returns the list.
     */
    private static ListView clipShown(Activity details) throws Exception {
        ListView list = (ListView) details.findViewById(R.id.vod_clip_list);
        Screens.waitFor("clip", () -> list.getChildCount() == 1);
        return list;
    }

    @Test
    public void infoButtonOrLongPressShowsClipDetailsAndTapPlaysIt() throws Exception {
        Activity main = startToMainScreen();
        ClipListAdapterTest.selectChannel(main, "Clips");
        ListView clips = ClipListAdapterTest.clipsShown(main);
        // The long-click listener is called directly with row 1, so the details open for the
        // second clip, City Lights.
        clips.getOnItemLongClickListener().onItemLongClick(clips, clips.getChildAt(1), 1, clips.getItemIdAtPosition(1));
        Activity details = next(main);
        clipShown(details);
        assertEquals("City Lights", Screens.texts(details.findViewById(R.id.vod_clip_list)).get(0));

        // The info button on row 0 opens details for the first clip, Morning Run, as a new started
        // activity.
        clips.getChildAt(0).findViewById(R.id.vod_details_button).performClick();
        details = next(main);
        ListView list = clipShown(details);
        // The title is the stream's name, which VideoStream takes from the channel.
        List<String> texts = Screens.texts(details.getWindow().getDecorView());
        assertEquals("Clips", texts.get(0));
        assertEquals("Morning Run", texts.get(1));
        // The texts come from the whole decor view in layout order, so the description is the last
        // one.
        assertEquals("A run along the river at sunrise.", texts.get(texts.size() - 1));
        // Tapping the only row starts the player; the start is asynchronous, so the test polls
        // with peekNextStartedActivity before it takes the intent with getNextStartedActivity.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // details was reassigned above, so the lambda needs this effectively final copy.
        Activity from = details;
        Screens.waitFor("player", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(DigiviveFreeFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        VideoStream clip = VideoStream.getVideoStream(intent);
        assertEquals("clip-101", clip.Guid);
        // The player gets the rtsp address of clip 101's _low stream.
        assertEquals("rtsp://localhost:8765/vod/101_low", clip.rtspUrl);
    }

    @Test
    public void detailsShownAnewForAnotherClipManageOnlyOpenCursors() throws Exception {
        Activity main = startToMainScreen();
        ClipListAdapterTest.selectChannel(main, "Clips");
        ListView clips = ClipListAdapterTest.clipsShown(main);
        clips.getChildAt(1).findViewById(R.id.vod_details_button).performClick();
        // Here the controller is kept rather than only the activity, so the same instance can be
        // handed a new intent below.
        ActivityController<? extends Activity> details = started(main);
        clipShown(details.get());
        clips.getChildAt(0).findViewById(R.id.vod_details_button).performClick();
        // The intent started for the first clip goes to the existing details activity through
        // newIntent, which must swap its content in place.
        details.newIntent(shadowOf(main).getNextStartedActivity());
        View list = details.get().findViewById(R.id.vod_clip_list);
        // The list refills asynchronously, so the test polls until Morning Run appears.
        Screens.waitFor("other clip", () -> Screens.texts(list).contains("Morning Run"));
        // Android requeries the managed cursors when the screen restarts, and a closed one throws there.
        for (Cursor cursor : shadowOf(details.get()).getManagedCursors())
            assertFalse(cursor.isClosed());
    }
}
