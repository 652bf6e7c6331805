/*
 * Robolectric tests of the main screen's channel preview and the per-day cast list, run against
 * guide files written into the test content folder before the app starts. The first test changes
 * the gallery selection and checks two cases. A channel without casts shows its description in
 * place of rows, and another channel lists rows from the current hour through tomorrow's file. The
 * second test swaps an already synced day file for a named pipe so that reading it blocks. This
 * shows the loading state, shared by two channels, until the test writes the file's bytes into the
 * pipe.
 */
package com.norvolin.tvlib;

import android.app.Activity;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Guide;
import com.norvolin.host.Screens;
import com.norvolin.tvlib.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Extends AppFlow for its startup, content-folder, click and server helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class CastListAdapter2Test extends AppFlow {

    @Test
    public void previewListsSelectedChannelsCastsFromTheOneOnAir() throws Exception {
        // The guide must be written before startToMainScreen, since the app reads it while
        // starting.
        Guide.writeGuide(content("."));
        Activity main = startToMainScreen();
        ListView preview = Guide.waitForPreview(main);
        Gallery gallery = (Gallery) main.findViewById(R.id.channels);
        gallery.setSelection(3); // Sport Eins: no casts, its description instead
        // Selection changes reach the preview adapter later, so the test polls with waitFor
        // instead of asserting at once.
        Screens.waitFor("Sport Eins", () -> preview.getAdapter().getCount() == 0);
        // With no rows, the preview_info view carries the channel's description text.
        assertEquals("Live-Sport und Ergebnisse", ((TextView) main.findViewById(R.id.preview_info)).getText().toString());
        gallery.setSelection(0); // News 24
        Screens.waitFor("News 24", () -> preview.getAdapter().getCount() > 0);
        List<String> rows = Guide.rows(preview);

        // The expected first row depends on the wall clock. At 14:20 it is Guide.row(14, 0, "News
        // 14"), the programme on air. From 23:00 on it is the fixed 23:00 "Late News" row.
        int hour = LocalTime.now().getHour();
        assertEquals(hour < 23 ? Guide.row(hour, 0, String.format("News %02d", hour)) : Guide.row(23, 0, "Late News"),
                rows.get(0));
        // ... up to the timetable end, 6:00 tomorrow, in tomorrow's file
        assertEquals(Guide.row(0, 30, "Night"), rows.get(rows.size() - 1));
    }

    @Test
    public void dayFileStillBeingParsedShowsLoadingUntilItsCastsArrive() throws Exception {
        Guide.writeGuide(content("."));
        // Adds a day file with a single 6:00 to 9:00 "Race Day" entry, the only row expected at
        // the end.
        Guide.writeDay(content("."), 2, 2, "6:00 9:00 Race Day");
        Activity main = startToMainScreen();
        Guide.waitForPreview(main);
        // The day after tomorrow's file, where the sync stored it, becomes a pipe: its parsing lasts until
        // the test writes it.
        File stored = FileUtil.makeFile(main, "http://localhost:8765/" + Guide.dayFile(2));
        // The synced file has to be deleted first, because mkfifo fails on an existing path; both
        // steps assert success.
        assertTrue(stored.delete());
        // Opening a FIFO for reading blocks until a writer opens it, so the app's parse of this
        // day hangs for now.
        assertEquals(0, new ProcessBuilder("mkfifo", stored.getPath()).start().waitFor());

        // From the preview, the cast screen opens on the current day; two nextDay clicks reach the
        // day whose file is now the pipe.
        click(main, R.id.preview_cast);
        click(main, R.id.nextDay);
        click(main, R.id.nextDay);
        ListView day = (ListView) main.findViewById(android.R.id.list);
        View progress = main.findViewById(R.id.castLoadingProgress);
        // While the parse is blocked the list is empty, the adapter's cursor still answers
        // respond, and the progress view stays visible.
        assertEquals(0, day.getAdapter().getCount());
        assertNotNull(((CastListAdapter2) day.getAdapter()).getCursor().respond(null));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Sport Eins, chosen meanwhile, waits for the same file.
        ((Gallery) main.findViewById(R.id.channels)).setSelection(3);
        TextView empty = (TextView) main.findViewById(android.R.id.empty);
        // The empty view takes the new channel's description, while progress stays visible because
        // it waits on the same blocked file.
        Screens.waitFor("Sport Eins", () -> empty.getText().toString().equals("Live-Sport und Ergebnisse"));
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Opening the pipe for writing releases the blocked reader. Closing it at the end of the
        // try block gives the reader end of file, so the parse can finish.
        try (OutputStream out = new FileOutputStream(stored)) {
            // The bytes come from the sync copy of the day file, so the parsed result is the one
            // written at the start.
            out.write(Files.readAllBytes(content("sync/" + Guide.dayFile(2)).toPath()));
        }
        Screens.waitFor("the parsed file", () -> day.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList(Guide.row(6, 0, "Race Day")), Guide.rows(day));
        // Progress turns INVISIBLE, not GONE, once the casts have arrived.
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }
}
