/*
 * Robolectric tests of the licence screen without the AppFlow base: a first start lands on
 * EulaActivity, the channel provider fills while the licence is shown, and decline finishes the
 * activity. A second test sends a new intent with a channel extra to an open licence screen and
 * checks the application's startup channel id.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.norvolin.host.Screens;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.generic.TvProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

    @Test
    public void firstStartShowsEulaWithPresyncChannelsAndDeclineFinishes() throws Exception {
        // A null launcher intent on first start opens the licence screen.
        final Activity activity = Screens.startLauncher(null);
        assertTrue(activity instanceof EulaActivity);
        TextView text = (TextView) activity.findViewById(R.id.eula_text);
        assertTrue(text.getText().length() > 0);

        // Channels reach the provider asynchronously, so the query is polled until it returns at
        // least one row, and each cursor is closed.
        Screens.waitFor("presync channels", () -> {
            Cursor c = activity.getContentResolver().query(TvProvider2.CHANNELS_URI, null, null, null, null);
            try {
                return c != null && c.getCount() > 0;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        });

        // Declining finishes the activity, with no next screen asserted.
        activity.findViewById(R.id.eula_decline).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchIntentForTheOpenEulaGivesItsStartupChannel() throws Exception {
        // The activity is built directly and taken through setup, so newIntent reaches an already
        // open screen.
        ActivityController<EulaActivity> eula = Robolectric.buildActivity(EulaActivity.class).setup();
        eula.newIntent(new Intent().putExtra("com.norvolin.tv.extra.channel", 2));
        // Extra value 2 must become the application's startup channel id.
        assertEquals(2, TvApplication.getInstance().getStartupChannelId());
    }
}
