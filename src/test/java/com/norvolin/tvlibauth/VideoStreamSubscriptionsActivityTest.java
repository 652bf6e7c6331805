/*
 * Checks the subscription offers screen that watch(startToMainScreen(), 1) leads to. Subscribing
 * while billing is unpaid gives a failure dialog. Subscribing again once it is paid starts the
 * player and finishes the offers screen. An offer with a redirect opens the shop page through an
 * ACTION_VIEW intent. subscribe taps an offer, confirms its dialog and waits for the server's
 * answer dialog.
 */
package com.norvolin.tvlibauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tv.digivivefree.DigiviveFreeFullscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamSubscriptionsActivityTest extends AppFlow {

    /** Taps the offer in the list and the subscribe button of its dialog; the dialog that answers. */
    private static AlertDialog subscribe(ListView offers, int position) throws Exception {
        // The row's view is passed, and the position is used both as the position and as the id.
        offers.performItemClick(offers.getChildAt(position), position, position);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits by identity against the offer dialog, because the answer dialog appears only after
        // the server replies.
        Screens.waitFor("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void subscribingUnpaidThenPaidPlaysTheChannel() throws Exception {
        Activity offers = watch(startToMainScreen(), 1).get();
        assertTrue(offers instanceof VideoStreamSubscriptionsActivity);
        // The screen's texts in layout order: the heading, then for each offer its name, its
        // description and its subscribe text with price.
        assertEquals("[Available subscriptions, Premium, Movie Time and every premium channel, billed monthly, "
                + "Subscribe for €4.99 per month, Premium (web shop), Premium for a year, bought in the web shop, "
                + "Subscribe for 49,90 € per year]", Screens.texts(offers.getWindow().getDecorView()).toString());
        ListView list = (ListView) offers.findViewById(android.R.id.list);

        AlertDialog unpaid = subscribe(list, 0);
        assertEquals("Premium", shadowOf(unpaid).getTitle().toString());
        assertEquals("The payment for Premium was not completed.", shadowOf(unpaid).getMessage().toString());
        // The negative button dismisses the failure, and the same list is used for the second try.
        unpaid.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // From here on the stub's subscribe records the package and answers with a play message.
        server.setPurchasePaid(true);
        AlertDialog paid = subscribe(list, 0);
        assertEquals("You are subscribed to Premium.", shadowOf(paid).getMessage().toString());
        paid.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button on the success dialog starts the player and finishes the offers
        // screen.
        Activity player = started(offers).get();
        assertTrue(player instanceof DigiviveFreeFullscreenActivity);
        assertTrue(offers.isFinishing());
        waitForPlayback(player);
        // The played address is expected to start with the subscribed stream's rtsp path, followed
        // by a query.
        assertTrue(playedUrl(player), playedUrl(player).startsWith("rtsp://localhost:8765/live/3_low?"));
    }

    @Test
    public void offerWithRedirectOpensTheShop() throws Exception {
        final Activity offers = watch(startToMainScreen(), 1).get();
        ListView list = (ListView) offers.findViewById(android.R.id.list);
        // The second offer carries a redirect, so confirming it starts a view intent for the shop
        // page instead of a purchase.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peek does not consume the intent, so getNextStartedActivity below still returns it.
        Screens.waitFor("shop", () -> shadowOf(offers).peekNextStartedActivity() != null);
        Intent shop = shadowOf(offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://localhost:8765/shop.html", shop.getDataString());
        assertTrue(offers.isFinishing());
    }
}
