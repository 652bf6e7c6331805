/*
 * Queries channel 4's clips through TvProvider2's content URI, passing the feed URL as the
 * selection and a filter in the sort-order argument. The feed is read in the background, so the
 * clips helper keeps requerying until the expected count appears. One test checks that an
 * unchanged feed answers 304 and keeps its clips; the other reads one clip's fields through a guid
 * filter.
 */
package com.norvolin.tvlib.generic;

import android.database.Cursor;
import android.net.Uri;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class VodProviderTest extends AppFlow {

    private static final String FEED = "http://localhost:8765/feeds/4.xml";

    private static Cursor query(String filter) {
        // A filter of a colon and a guid, such as ":clip-103", narrows the result to that one
        // clip.
        return app().getContentResolver().query(Uri.withAppendedPath(TvProvider2.CLIPS_URI, "4"), null, FEED, null, filter);
    }

    /** The clips of channel 4's feed, as TvProvider2 gives them, once the feed has been read. */
    private static Cursor clips(String filter, int count) throws Exception {
        Cursor c = query(filter);
        // requery must succeed and the count must reach the value asked for before the cursor is
        // returned; the caller closes it.
        Screens.waitFor("clips", () -> c.requery() && c.getCount() == count);
        return c;
    }

    @Test
    public void unchangedFeedIsNotReadAgainAndKeepsItsClips() throws Exception {
        clips(null, 3).close();
        Screens.waitFor("first fetch", () -> server.getRequests("/feeds/4.xml").size() == 1);
        // A query while the first fetch still ends starts none, so the next is asked until one starts.
        Screens.waitFor("second fetch", () -> {
            query(null).close();
            return server.getRequests("/feeds/4.xml").size() > 1;
        });
        // The second fetch gets 304 from the stub, and the query after it still finds the three
        // clips.
        assertEquals(304, server.getRequests("/feeds/4.xml").get(1).status());
        clips(null, 3).close();
    }

    @Test
    public void guidFilterGivesOneClipWithUrlsByBitrate() throws Exception {
        Cursor c = clips(":clip-103", 1);
        c.moveToFirst();
        assertEquals("Harbour Tour", VodProvider.getClipTitle(c));
        assertEquals("http://localhost:8765/clips/103.xml", VodProvider.getClipUrl(c));
        assertEquals(500, VodProvider.getClipBitrate(c));
        assertEquals("http://localhost:8765/clips/103_low.xml", VodProvider.getClipUrlLo(c));
        assertEquals(150, VodProvider.getClipBitrateLo(c));
        // Clip 103 has both a high and a low bitrate URL; clip 102 has no low variant, so its low
        // URL is null.
        c = clips(":clip-102", 1);
        c.moveToFirst();
        assertNull(VodProvider.getClipUrlLo(c));
    }
}
