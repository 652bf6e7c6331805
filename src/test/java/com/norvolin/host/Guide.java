package com.norvolin.host;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolin.tvlib.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Programme guide data for the tests: day files for the stand-in's sync folder, and reading guide lists.
 * The files are named by local date, as CastProvider reads them and the guide shows them.
 */
public final class Guide {

    private static final DateTimeFormatter RFC_3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    private Guide() {
    }

    /** The file name cast_urls_template gives the day `offset` days from today. */
    public static String dayFile(int offset) {
        LocalDate day = LocalDate.now().plusDays(offset);
        return "casts/" + day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth() + ".xml";
    }

    /** A day file of one channel; each cast is "H:MM H:MM title", an end past 24:00 being on the next day. */
    public static void writeDay(File content, int offset, int channel, String... casts) throws IOException {
        StringBuilder xml = new StringBuilder("<casts>\n<channel id=\"" + channel + "\">\n");
        for (String cast : casts) {
            String[] p = cast.split(" ", 3);
            xml.append("<cast begin=\"").append(RFC_3339.format(at(offset, p[0]))).append("\" end=\"")
                    .append(RFC_3339.format(at(offset, p[1]))).append("\">").append(p[2]).append("</cast>\n");
        }
        File file = new File(content, "sync/" + dayFile(offset));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), xml.append("</channel>\n</casts>\n"));
    }

    /** News 24 (channel 1): today "News HH" hourly from 0:00, "Late News" 23:00 to 0:30; tomorrow two casts. */
    public static void writeGuide(File content) throws IOException {
        String[] today = new String[24];
        for (int h = 0; h < 23; h++)
            today[h] = h + ":00 " + (h + 1) + ":00 " + String.format("News %02d", h);
        today[23] = "23:00 24:30 Late News";
        writeDay(content, 0, 1, today);
        writeDay(content, 1, 1, "0:30 6:00 Night", "6:00 9:00 Morning");
    }

    /** The time `time` ("H:MM") of the day `offset` days from today. */
    public static ZonedDateTime at(int offset, String time) {
        String[] p = time.split(":");
        return LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault())
                .plusHours(Integer.parseInt(p[0])).plusMinutes(Integer.parseInt(p[1]));
    }

    /** A row as a guide list shows it, e.g. "9:00 PM News 21". */
    public static String row(int hour, int minute, String title) {
        return LocalTime.of(hour, minute).format(TIME) + " " + title;
    }

    /** The rows of a guide list, as its adapter draws them. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.add((((TextView) v.findViewById(R.id.time)).getText() + " "
                    + ((TextView) v.findViewById(R.id.content)).getText()).replace('\u202f', ' '));
        }
        return rows;
    }

    /** Waits until the main screen's preview lists the selected channel's casts. */
    public static ListView waitForPreview(Activity main) throws Exception {
        ListView preview = (ListView) main.findViewById(R.id.preview_cast_list);
        Screens.waitFor("casts", () -> preview.getAdapter().getCount() > 0);
        return preview;
    }
}
