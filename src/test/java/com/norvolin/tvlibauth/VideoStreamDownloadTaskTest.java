/*
 * Checks the dialogs that follow a tap on the preview when the stream request gives no address: a
 * message the backend attaches to the stream, and a connection error whose retry succeeds once the
 * server runs again. tapPreview clicks the preview and waits until an alert dialog is showing.
 */
package com.norvolin.tvlibauth;

import android.app.Activity;
import android.app.AlertDialog;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.stubs.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamDownloadTaskTest extends AppFlow {

    private static AlertDialog tapPreview(Activity main) throws Exception {
        click(main, R.id.preview);
        // Waits past both "no dialog yet" and "not showing yet", because the dialog appears only
        // after the server call.
        Screens.waitFor("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void messageOfTheBackendShowsItsTitleAndText() throws Exception {
        // A message attribute on the stream in backend.xml makes the stub answer with that title
        // and text instead of the stream's address.
        replaceInContent("backend.xml", "rtsp://localhost:8765/live/1_low\"",
                "rtsp://localhost:8765/live/1_low\" title=\"News 24\" buttons=\"ok\" message=\"Not shown in your region.\"");
        Activity main = startToMainScreen();
        AlertDialog message = tapPreview(main);
        assertEquals("News 24", shadowOf(message).getTitle().toString());
        assertEquals("Not shown in your region.", shadowOf(message).getMessage().toString());
        message.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.waitFor("closed", () -> !message.isShowing());
        // Dismissing the message starts no player.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void connectionErrorRetriesWithTheServerBack() throws Exception {
        Activity main = startToMainScreen();
        server.stop();
        AlertDialog error = tapPreview(main);
        assertEquals(main.getString(R.string.connection_error), shadowOf(error).getTitle().toString());
        // Starts a new stub on the same content folder; the old one was stopped, which is why the
        // tap's request failed.
        server = BackendStub.start(server.getContent());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity player = started(main).get();
        waitForPlayback(player);
        // After the retry, the played address is the stream's rtsp path followed by a query
        // string.
        assertTrue(playedUrl(player), playedUrl(player).startsWith("rtsp://localhost:8765/live/1_low?"));
    }
}
