/*
 * Checks the subscriptions menu item against the test server. With no subscriptions it answers
 * with a message dialog. After a paid subscribe it opens SubscriptionsActivity, which lists the
 * package and its expiry. Unsubscribing asks first, the question outlives a recreate, and the
 * answer reports the cancellation and closes the list. answer runs an action and waits for a newer
 * alert dialog than the latest one before it, because these dialogs appear only after the server
 * replies.
 */
package com.norvolin.tvlibauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest extends AppFlow {

    /**
     * Compares by identity with the dialog that was latest before the action, so a dialog left
     * over from an earlier step is not taken as the answer.
     */
    private static AlertDialog answer(Activity activity, Runnable action) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        Screens.waitFor("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void menuListsActiveSubscriptionsAndUnsubscribes() throws Exception {
        // a backend without menu actions leaves the subscriptions item in the menu
        File channels = content("channels.xml");
        // (?s) lets .* span lines, and it is greedy, so everything from the first <actions> to the
        // last </actions> is removed.
        Files.writeString(channels.toPath(), Files.readString(channels.toPath()).replaceAll("(?s)<actions>.*</actions>", ""));
        final Activity main = startToMainScreen();
        RoboMenu menu = new RoboMenu(main);
        // RoboMenu lets the test build the options menu without a window; the item is then looked
        // up by android.R.id.summary.
        main.onCreateOptionsMenu(menu);
        final MenuItem item = menu.findItem(android.R.id.summary);
        assertNotNull(item);

        AlertDialog none = answer(main, () -> main.onOptionsItemSelected(item));
        assertEquals(main.getString(R.string.no_subscriptions), shadowOf(none).getMessage().toString());
        none.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        server.setPurchasePaid(true);
        // With billing paid, this direct request to the stub's subscribe URL records premium as
        // subscribed until one period from now.
        new URL("http://localhost:8765/subscribe?package=premium").openStream().close();
        main.onOptionsItemSelected(item);
        ActivityController<? extends Activity> controller = started(main);
        Activity list = controller.get();
        assertTrue(list instanceof SubscriptionsActivity);
        List<String> texts = Screens.texts(list.getWindow().getDecorView());
        assertEquals("[Active subscriptions, Premium]", texts.subList(0, 2).toString());
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.MONTH, 1);
        // Only the year of the expiry one month from now is checked, so the test still holds
        // across a year's end; the message shows the actual text if it fails.
        assertTrue(texts.get(2), texts.get(2).contains(Integer.toString(expires.get(Calendar.YEAR))));

        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The unsubscribe button of row 0 opens the confirmation question.
        rows.getChildAt(0).findViewById(R.id.unsubscribe).performClick();
        // The question outlives a rotation of the screen.
        final Activity rebuilt = controller.recreate().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel the subscription \"Premium\"?", shadowOf(ask).getMessage().toString());
        AlertDialog done = answer(rebuilt, () -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals("Your subscription to Premium has been cancelled.", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.waitFor("closed", rebuilt::isFinishing);
        // Exactly one unsubscribe request reached the server, even though the screen was recreated
        // while the question was open.
        assertEquals(1, server.getRequests("/unsubscribe").size());
    }
}
