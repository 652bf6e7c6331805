/*
 * Drives the main screen against the BackendStub server from the shared AppFlow harness, checking
 * its connection-error dialog, its update offer, the channel preview and the operator check. Each
 * test first steers the stub: it stops it, holds it, restarts it or edits its content. It then
 * starts the app to the main screen and reads back dialogs, views and the requests the stub
 * logged. The server field is shared with the harness, so reassigning it after a restart decides
 * which stub later request checks read.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.stubs.BackendStub;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.view.ChannelListGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest extends AppFlow {

    @Test
    public void connectionErrorRetryWithTheServerUpSyncs() throws Exception {
        // Stopping the stub before the start makes the first sync fail, so the main screen comes
        // up with the connection-error dialog instead of channels.
        server.stop();
        Activity main = startToMainScreen();
        AlertDialog error = (AlertDialog) shownDialog();
        assertEquals(main.getString(R.string.connection_error), shadowOf(error).getTitle().toString());

        // A new stub is started on the same content and stored back in the shared field, so the
        // retry reaches a live server and the request count below is read from this instance only.
        server = BackendStub.start(server.getContent());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChannelListGallery gallery = serverChannelsShown(main);
        // Only the restarted stub's log is counted, so any /sync request there was sent by the
        // retry itself.
        assertTrue(server.getRequests("/sync").size() > 0);
    }

    @Test
    public void connectionErrorCancelFinishes() throws Exception {
        server.stop();
        Activity main = startToMainScreen();
        AlertDialog error = (AlertDialog) shownDialog();
        assertEquals(main.getString(R.string.connection_error), shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the click before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerBuildOffersTheUpdate() throws Exception {
        // Changing the build attribute in the served settings.xml from 1 to 2 is what brings up
        // the update dialog checked below.
        replaceInContent("settings.xml", "build=\"1\"", "build=\"2\"");
        // The server is held while the controller is built and released after, so the sync answers
        // only once the screen exists; waitForSync then waits on that live activity.
        server.hold();
        ActivityController<? extends Activity> controller = mainScreenController();
        server.release();
        waitForSync(controller.get());
        assertEquals(controller.get().getString(R.string.update_available), shadowOf((AlertDialog) shownDialog()).getTitle().toString());
        // The offer outlives a rotation: the rebuilt screen shows it again and OK still opens it.
        Activity main = controller.recreate().get();
        AlertDialog update = (AlertDialog) shownDialog();
        assertEquals(main.getString(R.string.update_available), shadowOf(update).getTitle().toString());
        // OK on the dialog of the rebuilt screen must still start the download, not only the one
        // shown before the rotation.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download link points at the stub server on localhost port 8765.
        assertEquals("http://localhost:8765/update.apk", view.getDataString());
        // Starting the download also finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void selectedChannelShowsPreviewOrClipList() throws Exception {
        Activity main = startToMainScreen();
        ChannelListGallery gallery = serverChannelsShown(main);
        gallery.setSelection(0);
        ImageView preview = (ImageView) main.findViewById(R.id.preview);
        // The preview image loads asynchronously, so the test polls until the ImageView holds a
        // decoded BitmapDrawable.
        Screens.waitFor("preview", () -> preview.getDrawable() instanceof BitmapDrawable);
        assertEquals(160, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertEquals("News around the clock", ((TextView) main.findViewById(R.id.preview_info)).getText().toString());
        // The stub logs each request with its status; a 200 for /previews/1.png shows the first
        // channel's image was downloaded.
        assertEquals(200, server.getRequests("/previews/1.png").get(0).status());

        // Position 2 is the third channel; for it the vod_switcher flips to child 1, the clip
        // list, instead of the preview.
        gallery.setSelection(2);
        ViewSwitcher vod = (ViewSwitcher) main.findViewById(R.id.vod_switcher);
        Screens.waitFor("clip list", () -> vod.getDisplayedChild() == 1);
    }

    @Test
    public void onlyMobileOperatorUnknownWithoutPhoneStatePermission() throws Exception {
        Activity main = startToMainScreen();
        // Both static fields are set by reflection after the screen is up: only_3g turns the
        // operator check on and allowedImsi gives the operator it compares against.
        ReflectionHelpers.setStaticField(TvApplication.class, "only_3g", true);
        ReflectionHelpers.setStaticField(TvApplication.class, "allowedImsi", "25001");
        // The active network is faked as a connected mobile network, so the mobile-only rule
        // applies.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Without the phone-state permission the operator cannot be read, and isOperatorAllowed is
        // then expected to report false.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        serverChannelsShown(main).setSelection(0);
        // Clicking the preview of the selected channel is the step after which the operator check
        // is read.
        click(main, R.id.preview);
        assertFalse(TvApplication.isOperatorAllowed());
    }
}
