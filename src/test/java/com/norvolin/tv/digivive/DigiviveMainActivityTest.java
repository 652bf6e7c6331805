/*
 * Checks that a channels XML carrying only a message shows that message in an alert on the main
 * screen, and that pressing its negative button finishes the activity.
 */
package com.norvolin.tv.digivive;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.norvolin.host.AppFlow;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigiviveMainActivityTest extends AppFlow {

    @Test
    public void serverMessageIsShownAndOkFinishes() throws Exception {
        // The whole file is replaced, so this channels XML has no channels at all, only the
        // message.
        Files.writeString(content("channels.xml").toPath(), "<channels><message>Service paused</message></channels>");
        Activity main = startToMainScreen();
        AlertDialog dialog = (AlertDialog) shownDialog();
        assertEquals("Service paused", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the click posted, so the finishing flag is checked after the
        // dialog's handler has acted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
