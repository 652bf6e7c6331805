/*
 * Robolectric test of a launcher start that carries a channel extra. It accepts the licence and
 * skips registration, reaches the main screen, and expects the player for that channel to open
 * with its title and live stream URL.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.content.Intent;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tv.digivivefree.DigiviveFreeFullscreenActivity;
import com.norvolin.tvlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityStartupChannelTest extends AppFlow {

    @Test
    public void launcherIntentWithChannelOpensItAfterTheSync() throws Exception {
        // The channel extra is set on the very first intent, before the licence screen.
        Activity eula = Screens.startLauncher(new Intent().putExtra("com.norvolin.tv.extra.channel", 2));
        eula.findViewById(R.id.eula_accept).performClick();
        Activity registration = next(eula);
        registration.findViewById(R.id.registration_button_skip).performClick();
        Activity main = next(registration);
        // The main screen itself starts the player, without any tap.
        Activity player = started(main).get();
        assertTrue(player instanceof DigiviveFreeFullscreenActivity);
        assertEquals("Sport Eins", Screens.texts(player.getWindow().getDecorView()).get(0));
        waitForPlayback(player);
        // The URL is the failure message, so a mismatch shows what was played.
        assertTrue(playedUrl(player), playedUrl(player).startsWith("rtsp://localhost:8765/live/2_low?"));
    }
}
