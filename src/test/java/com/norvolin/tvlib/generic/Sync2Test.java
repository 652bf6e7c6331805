/*
 * Covers the first sync and later starts. It follows the path from license acceptance through
 * registration to the server's channels on the main screen. It also checks the progress dialog
 * while the server is held, the logos from the sync package, the stored channels on a second
 * start, and a revision that only advances when the served package changes. Holding and releasing
 * the stub lets a test see the screen before the sync answers, and the stub's request log gives
 * the statuses and headers checked.
 */
package com.norvolin.tvlib.generic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;

import com.norvolin.host.AppFlow;
import com.norvolin.stubs.BackendStub;
import com.norvolin.host.Screens;
import com.norvolin.tv.digivivefree.DigiviveFreeMainActivity;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.RegistrationPreferencesActivity;
import com.norvolin.tvlib.sync.SyncUtil;
import com.norvolin.tvlib.view.ChannelListGallery;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Sync2Test extends AppFlow {

    @Test
    public void acceptRegistersThenMainScreenShowsServerChannels() throws Exception {
        Activity eula = Screens.startLauncher(null);
        eula.findViewById(R.id.eula_accept).performClick();
        Activity registration = next(eula);
        assertTrue(registration instanceof RegistrationPreferencesActivity);
        // Skip leaves registration without data; waitForSync returns the main activity once the
        // sync is done.
        registration.findViewById(R.id.registration_button_skip).performClick();
        Activity main = waitForSync(next(registration));
        assertTrue(main instanceof DigiviveFreeMainActivity);

        ChannelListGallery gallery = serverChannelsShown(main);
        List<String> names = new ArrayList<String>();
        Adapter adapter = gallery.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a cursor row, so the name is read through ChannelProvider, in
            // gallery order.
            names.add(ChannelProvider.getChannelName((Cursor) adapter.getItem(i)));
        }
        assertEquals("[News 24, Movie Time, Clips, Sport Eins]", names.toString());
        assertTrue(server.getRequests("/sync").size() > 0);
    }

    @Test
    public void progressWhileSyncingThenLogosFromSyncPackage() throws Exception {
        server.hold();
        Activity main = openMainScreen();
        ProgressDialog progress = (ProgressDialog) shownDialog();
        String authorizing = main.getString(R.string.preparing_data_authorization);
        // While the server is held, the progress dialog reaches the authorization message; after
        // the release the dialog must close.
        Screens.waitFor("authorizing", () -> authorizing.equals(shadowOf(progress).getMessage().toString()));
        server.release();
        Screens.waitFor("progress removed", () -> !progress.isShowing());
        ChannelListGallery gallery = serverChannelsShown(main);
        for (int i = 0; i < 4; i++) {
            // Each of the four channel views gets a logo drawable.
            View item = gallery.getAdapter().getView(i, null, gallery);
            assertNotNull("logo " + i, ((ImageView) item.findViewById(R.id.logo)).getDrawable());
        }
    }

    @Test
    public void editableChannelsBeforeAnyAreLoadedAreEmpty() {
        ChannelProvider channels = new ChannelProvider(app());
        // Before any sync there is nothing to load: LoadChannels returns false and the query gives
        // an empty cursor, not null.
        assertFalse(channels.LoadChannels());
        assertEquals(0, channels.query(null).getCount());
    }

    @Test
    public void secondStartShowsStoredChannelsStraightAway() throws Exception {
        startToMainScreen();
        restartApp();
        // After restartApp the launcher leads straight to the main screen with no dialog showing,
        // and the four stored channels appear.
        Activity main = next(Screens.startLauncher(null));
        assertTrue(main instanceof DigiviveFreeMainActivity);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        Adapter adapter = ((ChannelListGallery) main.findViewById(R.id.channels)).getAdapter();
        Screens.waitFor("stored channels", () -> adapter.getCount() == 4);
        // Releasing the server lets any sync still waiting on it finish.
        server.release();
    }

    @Test
    public void revisionAdvancesOnlyWithAChangedPackage() throws Exception {
        startToMainScreen();
        String revision = SyncUtil.getRevision(app());
        File logo = new File(app().getFilesDir(), "http:/localhost:8765/logos/4.png");
        // One local logo is deleted to show that an unchanged package does not bring it back.
        assertTrue(logo.delete());
        server.clearRequests();
        restartApp();
        server.release();
        waitForSync(null);
        BackendStub.Request sync = server.getRequests("/sync").get(0);
        BackendStub.Request channels = server.getRequests("/channels.xml").get(0);
        // The sync is asked with the stored revision; both the sync and channels.xml get 304, each
        // with its own ETag, so the logo stays missing and the revision is kept.
        assertEquals(revision, sync.query().get("rev"));
        assertEquals(304, sync.status());
        assertEquals(304, channels.status());
        assertNotEquals(sync.headers().get("if-none-match"), channels.headers().get("if-none-match"));
        assertFalse(logo.exists());
        assertEquals(revision, SyncUtil.getRevision(app()));

        // Copying logo 1's bytes into a new logos/5.png changes the served package, so the next
        // sync downloads it, restores logo 4 and stores a new revision.
        Files.write(content("sync/logos/5.png").toPath(), Files.readAllBytes(content("sync/logos/1.png").toPath()));
        restartApp();
        server.release();
        waitForSync(null);
        assertTrue(logo.exists());
        assertNotEquals(revision, SyncUtil.getRevision(app()));
    }
}
