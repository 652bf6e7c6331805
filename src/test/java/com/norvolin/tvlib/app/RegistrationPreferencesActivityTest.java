/*
 * Robolectric test of the registration settings screen reached from the main menu. It enters
 * email, gender and birth year, checks the privacy dialog, and confirms with OK. It then expects
 * these values in the ad list form on the next launcher start, in the query of a played channel's
 * statistics request, and on the screen when it is opened again. The helpers share the screen
 * field: open clicks a list row and returns the newest dialog, and shown lays out the window so
 * the list's rows can be read. idle runs the main looper so click handlers and dialogs take effect
 * before the next assertion.
 */
package com.norvolin.tvlib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.stubs.BackendStub;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.generic.TvProvider2;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationPreferencesActivityTest extends AppFlow {

    /**
     * The activity the helpers act on; it is set from next(main) before any helper runs and
     * replaced when the screen is reopened.
     */
    private PreferenceActivity screen;

    @Test
    public void settingsAreStoredAndSentWithAdsAndStats() throws Exception {
        Activity main = startToMainScreen();
        assertTrue(shadowOf(main).clickMenuItem(R.id.registration_settings));
        screen = (PreferenceActivity) next(main);
        EditTextPreference email = (EditTextPreference) screen.findPreference("email");
        // The birth year picker starts 25 years before the current year, so every expected year is
        // derived from this value.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        enterEmail(email, "someone@example.com");
        // An invalid address is refused with a toast, and the previously stored address stays.
        enterEmail(email, "not an email");
        assertEquals(screen.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals("someone@example.com", email.getText());

        // Row 1 is the gender list, and item 2 of its choices stores the value "female".
        shadowOf(open(1)).clickOnItem(2);
        idle();
        assertEquals("female", ((ListPreference) screen.findPreference("gender")).getValue());

        // Before any choice the birthday row shows the not-specified text.
        assertTrue(shown().contains(screen.getString(R.string.not_specified)));
        AlertDialog picker = open(2);
        assertEquals(String.valueOf(year - 25), text(picker));
        // Decrement plus OK stores year - 26. The following increment is cancelled, so the stored
        // value stays year - 26.
        picker.findViewById(R.id.decrement).performClick();
        button(picker, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown().contains(String.valueOf(year - 26)));
        picker = open(2);
        picker.findViewById(R.id.increment).performClick();
        button(picker, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown().contains(String.valueOf(year - 26)));

        // Row 3 is the privacy policy, shown as the dialog's message.
        assertEquals(screen.getString(R.string.privacy_policy_text), shadowOf(open(3)).getMessage().toString());

        click(screen, R.id.registration_button_ok);
        assertTrue(screen.isFinishing());
        // The next start of a registered user asks for the ad list with the stored values.
        server.clearRequests();
        Screens.startLauncher(null);
        Screens.waitFor("ad list request", () -> !server.getRequests("/ads.xml").isEmpty());
        // The values travel as form fields of the ad list request, with the birthday stored as a
        // year.
        Map<String, String> form = server.getRequests("/ads.xml").get(0).form();
        assertEquals("someone@example.com", form.get("email"));
        assertEquals("female", form.get("gender"));
        assertEquals(String.valueOf(year - 26), form.get("birthday"));

        // the statistics of a watched channel carry gender and year
        Cursor channel = main.getContentResolver().query(TvProvider2.CHANNELS_URI, null, "", null, null);
        channel.moveToFirst();
        VideoStream.Session session = TvApplication.getInstance().createVideoStream(channel, null).createSession(main, false);
        SystemClock.sleep(5);
        // run() is called directly on the test thread, and the stats requests are read right after
        // it without waiting.
        session.play();
        session.run();
        List<BackendStub.Request> stats = server.getRequests("/stats");
        assertEquals("female", stats.get(0).query().get("gender"));
        assertEquals(String.valueOf(year - 26), stats.get(0).query().get("birthday"));

        // opened again, the screen shows the stored values
        assertTrue(shadowOf(main).clickMenuItem(R.id.registration_settings));
        // A fresh screen instance reads the stored values back.
        screen = (PreferenceActivity) next(main);
        assertEquals("someone@example.com", ((EditTextPreference) screen.findPreference("email")).getText());
        assertEquals("female", ((ListPreference) screen.findPreference("gender")).getValue());
        assertTrue(shown().contains(String.valueOf(year - 26)));
    }

    /** The texts of the screen's list as it is drawn. */
    private List<String> shown() {
        // Without a measure and layout pass the list view creates no rows, so the 480 by 800 pass
        // is what makes their texts readable.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return Screens.texts(screen.getListView());
    }

    private AlertDialog open(int position) {
        // The click goes by position with a null view, and the id is passed equal to the position.
        screen.getListView().performItemClick(null, position, position);
        idle();
        // The cast fails with ClassCastException if the row's newest dialog is not an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void enterEmail(EditTextPreference pref, String text) {
        // Row 0 is the email preference; the text goes into its edit field before the positive
        // button commits it.
        Dialog dialog = open(0);
        pref.getEditText().setText(text);
        button((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click's follow-up work is posted to the main looper, so it is idled before
        // returning.
        idle();
    }

    private static String text(AlertDialog dialog) {
        // The picker's value is read from its timepicker_input text field.
        return ((android.widget.TextView) dialog.findViewById(R.id.timepicker_input)).getText().toString();
    }

    private static void idle() {
        // Runs every task currently due on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
