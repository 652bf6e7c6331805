/*
 * Drives the schedule screen that opens from the preview's cast button in a Robolectric run. It
 * checks which day and rows show, moving by day, the empty view, the back key, and tapping a row
 * to hand the cast to a calendar activity. openSchedule writes the guide before the main screen
 * starts, and the test waits for the preview before clicking the cast button. tapWithCalendar
 * registers a calendar activity with the shadow package manager before its tap, so a tap made
 * earlier in a test finds no calendar. The last test rebuilds the activity and checks that the
 * channel name is still used for the event.
 */
package com.norvolin.tvlib.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Guide;
import com.norvolin.tvlib.R;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastControllerTest extends AppFlow {

    /**
     * Gives the title's label for today plus offset days; Locale.US keeps weekday and month names
     * in English on any machine, so offset 1 gives tomorrow's weekday, month and day number.
     */
    private static String date(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US));
    }

    private Activity openSchedule() throws Exception {
        Guide.writeGuide(content("."));
        Activity main = startToMainScreen();
        Guide.waitForPreview(main);
        click(main, R.id.preview_cast);
        return main;
    }

    @Test
    public void scheduleOpensTodayAtCastOnAirAndMovesByDay() throws Exception {
        Activity main = openSchedule();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        TextView title = (TextView) main.findViewById(R.id.title);
        ViewSwitcher switcher = (ViewSwitcher) main.findViewById(R.id.content);
        // Child 1 of the content switcher is the schedule; the back key at the end of the test
        // expects child 0 again.
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals(date(0), title.getText().toString());
        List<String> rows = Guide.rows(list);
        // Today's listing runs past midnight: the first row is 6:00, the last two are 23:00 and
        // 0:30.
        assertEquals(Guide.row(6, 0, "News 06"), rows.get(0));
        assertEquals(Guide.row(23, 0, "Late News"), rows.get(rows.size() - 2));
        assertEquals(Guide.row(0, 30, "Night"), rows.get(rows.size() - 1));
        // The expected selection is the current hour minus 6, at least 0: at 14:20 that is row 8,
        // and at 3:00 it is row 0.
        assertEquals(Math.max(LocalTime.now().getHour() - 6, 0), list.getSelectedItemPosition());

        click(main, R.id.nextDay);
        assertEquals(date(1), title.getText().toString());
        // Tomorrow has a single row.
        assertEquals(List.of(Guide.row(6, 0, "Morning")), Guide.rows(list));

        click(main, R.id.prevDay);
        click(main, R.id.prevDay);
        // Two steps back from tomorrow reach yesterday; the main looper is run down so work the
        // clicks posted there is done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(date(-1), title.getText().toString());
        // Yesterday has no rows, so the list's empty view is visible with its text.
        assertEquals(0, list.getAdapter().getCount());
        TextView empty = (TextView) main.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("News around the clock", empty.getText().toString());

        // Clicking the title returns from yesterday to today.
        click(main, R.id.title);
        assertEquals(date(0), title.getText().toString());

        // The back key is expected to leave the schedule and show the switcher's first child, not
        // close the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, switcher.getDisplayedChild());
    }

    /** Installs a calendar app, taps the schedule's row; the calendar's edit intent. */
    private static Intent tapWithCalendar(Activity main, int position) throws Exception {
        ComponentName calendar = new ComponentName("com.example.calendar", "com.example.calendar.EditEvent");
        IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter matches an edit intent in the default category for the calendar event item
        // type, so the app's edit intent resolves to this activity.
        filter.addDataType("vnd.android.cursor.item/event");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(calendar);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(calendar, filter);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // A null view is passed, and the id comes from the adapter as a real click would give it.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // Robolectric gives null here if the tap started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tapOnCastAddsItToCalendar() throws Exception {
        Activity main = openSchedule();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // No calendar is registered yet, so nothing handles the edit intent and the tap ends in a
        // toast.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertEquals("Sorry, calendar is not supported on your device", ShadowToast.getTextOfLatestToast());

        // Row 1 is the 7:00 "News 07" cast, and its event is expected to end at 8:00, when the
        // next row begins.
        Intent edit = tapWithCalendar(main, 1);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("TV: News 07", edit.getStringExtra("title"));
        assertEquals("News 24", edit.getStringExtra("eventLocation"));
        // Begin and end are compared as epoch milliseconds of today's times from Guide.at.
        assertEquals(Guide.at(0, "7:00").toInstant().toEpochMilli(), edit.getLongExtra("beginTime", 0));
        assertEquals(Guide.at(0, "8:00").toInstant().toEpochMilli(), edit.getLongExtra("endTime", 0));
    }

    @Test
    public void calendarEventKeepsChannelNameAfterScreenIsRebuilt() throws Exception {
        Guide.writeGuide(content("."));
        // The same steps as openSchedule, but run through a controller so that the screen can be
        // recreated afterwards.
        ActivityController<? extends Activity> screen = mainScreenController();
        Guide.waitForPreview(waitForSync(screen.get()));
        click(screen.get(), R.id.preview_cast);

        // recreate rebuilds the activity; the looper is idled so that the rebuilt schedule is in
        // place before the tap.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("News 24", tapWithCalendar(screen.get(), 1).getStringExtra("eventLocation"));
    }
}
