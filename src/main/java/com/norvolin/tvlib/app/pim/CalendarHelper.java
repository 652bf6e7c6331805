/*
 * Hands an event to any app that can edit calendar entries: createEvent copies the begin and end
 * times, title, description and location into an edit intent and starts it, or shows a short toast
 * when no activity on the device accepts that intent.
 */
package com.norvolin.tvlib.app.pim;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class CalendarHelper {

    private static final String CALENDAR_EVENT_MIMETYPE = "vnd.android.cursor.item/event";

    public static void createEvent(CalendarData data, Context ctx) {
        Intent intent = new Intent();

        intent.putExtra("beginTime", data.getBeginTime().getTime());
        intent.putExtra("endTime", data.getEndTime().getTime());

        intent.putExtra("description", data.getDescription());
        intent.putExtra("eventLocation", data.getLocation());
        intent.putExtra("title", data.getTitle());

        intent.setType(CALENDAR_EVENT_MIMETYPE);
        intent.setAction(Intent.ACTION_EDIT);

        // Checking resolution first avoids the exception that startActivity throws when nothing
        // handles the intent.
        if (ctx.getPackageManager().resolveActivity(intent, 0) != null) {
            ctx.startActivity(intent);
        } else {
            Toast.makeText(ctx, "Sorry, calendar is not supported on your device", Toast.LENGTH_SHORT).show();
        }
    }

}
