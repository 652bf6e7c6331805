/*
 * Robolectric test of the main screen's clip list for a feed-based channel, plus two static
 * helpers that FullscreenActivityClipTest reuses. selectChannel finds a channel by name in the
 * gallery's cursor rows, selects it and waits until the gallery reports it as selected. clipsShown
 * waits until the clip list is visible with exactly three rows. The test hides the feed file to
 * get the waiting view, then restores it and selects the channel again to see the clips, their
 * formatted texts and a loaded thumbnail.
 */
package com.norvolin.tvlib;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.view.ChannelListGallery;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipListAdapterTest extends AppFlow {

    /** Selects the channel of that name in the gallery, as a swipe to it does. */
    public static void selectChannel(Activity activity, String name) throws Exception {
        ChannelListGallery gallery = (ChannelListGallery) activity.findViewById(R.id.channels);
        // The gallery fills asynchronously; the name search below only starts once all four
        // channels of the test content are present.
        Screens.waitFor("channels", () -> gallery.getAdapter().getCount() == 4);
        // The loop has no break, so with duplicate names the last match is selected. With no match
        // nothing is selected and the wait below never becomes true.
        for (int i = 0; i < gallery.getAdapter().getCount(); i++)
            if (name.equals(ChannelProvider.getChannelName((Cursor) gallery.getAdapter().getItem(i))))
                gallery.setSelection(i);
        // setSelection takes effect later, so the selected item's channel name is polled.
        Screens.waitFor(name, () -> name.equals(ChannelProvider.getChannelName((Cursor) gallery.getSelectedItem())));
    }

    /** The clip list of the main screen once it shows the feed's three clips. */
    public static ListView clipsShown(Activity main) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.vod_clip_list);
        // Both conditions are required: a hidden list can still hold children, and fewer than
        // three means the feed is not yet fully bound.
        Screens.waitFor("clips", () -> list.isShown() && list.getChildCount() == 3);
        return list;
    }

    @Test
    public void vodChannelShowsWaitingThenClipsAgainAfterLiveChannel() throws Exception {
        // Renaming the feed away means the server finds no file at /feeds/4.xml while the channel
        // is first shown.
        File feed = content("feeds/4.xml");
        File away = content("feeds/4.away");
        assertTrue(feed.renameTo(away));
        Activity main = startToMainScreen();
        selectChannel(main, "Clips");
        View waiting = main.findViewById(R.id.mrss_waiting);
        // Exactly one feed request is expected before the waiting view is checked.
        Screens.waitFor("feed asked", () -> server.getRequests("/feeds/4.xml").size() == 1);
        Screens.waitFor("waiting", waiting::isShown);

        // Leaving the channel and coming back after the file is restored makes the clips appear,
        // so the second selection fetches the feed again.
        selectChannel(main, "News 24");
        assertTrue(away.renameTo(feed));
        selectChannel(main, "Clips");
        ListView list = clipsShown(main);
        assertEquals(View.GONE, waiting.getVisibility());
        // Each row's texts are title, date and duration. Durations under an hour read as mm:ss
        // ("01:35") and longer ones as h:mm:ss ("1:02:05").
        assertEquals("Morning Run", Screens.texts(list.getChildAt(0)).get(0));
        assertTrue(Screens.texts(list.getChildAt(0)).get(1).startsWith("December 14"));
        assertEquals("01:35", Screens.texts(list.getChildAt(0)).get(2));
        assertEquals("1:02:05", Screens.texts(list.getChildAt(1)).get(2));
        ImageView logo = (ImageView) list.getChildAt(2).findViewById(R.id.vod_logo);
        // The thumbnail loads asynchronously. Robolectric's shadow bitmap description names the
        // source it was decoded from, which identifies the third clip's image.
        Screens.waitFor("thumbnail", () -> logo.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) logo.getDrawable()).getBitmap()).getDescription().contains("thumbs/103.png"));
    }
}
