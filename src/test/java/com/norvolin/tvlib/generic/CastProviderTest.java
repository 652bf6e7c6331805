package com.norvolin.tvlib.generic;

import android.app.Activity;
import android.database.Cursor;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Guide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CastProviderTest extends AppFlow {

    private static List<String> titles(Cursor c) {
        List<String> titles = new ArrayList<String>();
        while (c.moveToNext())
            titles.add(CastProvider.getCast(c));
        return titles;
    }

    @Test
    public void castAcrossMidnightIsOnAirAndTimetableEndReachesNextDayFile() throws Exception {
        Guide.writeGuide(content("."));
        Activity main = startToMainScreen();
        Guide.waitForPreview(main);
        long lateEvening = Guide.at(0, "23:45").toInstant().toEpochMilli();

        // Late News began before midnight and ends after it; Night comes from tomorrow's file, Morning
        // begins at the timetable end (30 = 6:00 tomorrow).
        assertEquals(Arrays.asList("Late News", "Night"), titles(CastProvider.managedQuery(main, 1, lateEvening, false)));
        // skipFirstItem drops the cast that had begun before the time asked.
        assertEquals(Arrays.asList("Night"), titles(CastProvider.managedQuery(main, 1, lateEvening, true)));
    }
}
