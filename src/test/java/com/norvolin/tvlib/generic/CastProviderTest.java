package com.norvolin.tvlib.generic;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Guide;
import com.norvolin.host.Screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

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

    @Test
    public void dayFilesAreLocalDaysWestOfUtc() throws Exception {
        // 23:45 there is 0:45 UTC of the next day
        TimeZone utc = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+1"));
        try {
            castAcrossMidnightIsOnAirAndTimetableEndReachesNextDayFile();
        } finally {
            TimeZone.setDefault(utc);
        }
    }

    @Test
    public void dayFileArrivingLaterNotifiesEachChannelAskedForThatDay() throws Exception {
        Guide.writeDay(content("."), 2, 1, "12:00 13:00 Noon");
        server.hold();
        Activity main = openMainScreen();
        long noon = Guide.at(2, "12:00").toInstant().toEpochMilli();
        Cursor first = CastProvider.managedQuery(main, 1, noon, false);
        AtomicBoolean notified = new AtomicBoolean();
        first.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified.set(true);
            }
        });
        // channel 2 is asked for the same day last, before the sync brings the day file
        CastProvider.managedQuery(main, 2, noon, false);
        server.release();
        Screens.waitFor("channel 1 told", notified::get);
        first.requery();
        assertEquals(Arrays.asList("Noon"), titles(first));
    }
}
