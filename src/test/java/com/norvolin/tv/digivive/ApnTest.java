/*
 * Checks how the app handles an operator APN that the channels XML names, using a carriers
 * provider registered before each test. Each test edits channels.xml before the app starts, then
 * checks the provider's preferred row, the requests the test server got, or the published sync
 * states. The tests cover inserting and preferring the APN, a settings URL that fails, proxying
 * only on mobile, and putting the original APN back when the main screen is destroyed or a thread
 * crashes. The JVM default exception handler is saved for each test and restored after it.
 */
package com.norvolin.tv.digivive;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.ConnectivityManager;

import com.norvolin.host.AppFlow;
import com.norvolin.host.CarriersProvider;
import com.norvolin.host.Screens;
import com.norvolin.tv.digivivefree.DigiviveFreeMainActivity;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.Sync2;
import com.norvolin.tvlib.generic.TvProvider2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The operator APN of the channels XML, with the host's carriers provider on a mobile network. */
@RunWith(RobolectricTestRunner.class)
public class ApnTest extends AppFlow {

    private CarriersProvider carriers;
    /**
     * JUnit makes a new instance for each test, so this captures the handler in place before that
     * test's app can replace it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void registerCarriers() {
        // The assertions below show the provider starts with an "Internet" row that is preferred.
        carriers = CarriersProvider.register();
    }

    /** The app makes itself the JVM's default handler when it switches the APN. */
    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** Puts `<apn attrs/>` into the stand-in's channels XML, then replaces each pair (from, to) in it. */
    private void channelsWithApn(String attrs, String... replace) throws Exception {
        Path path = content("channels.xml").toPath();
        // The apn element goes right before the languages element, so channels.xml must contain
        // "<languages>" or nothing is inserted.
        String xml = Files.readString(path).replace("<languages>", "<apn " + attrs + "/>\n    <languages>");
        // The arguments are read in pairs. For example ("a", "b") turns every "a" into "b", and an
        // odd count throws ArrayIndexOutOfBoundsException at the last, unpaired entry.
        for (int i = 0; i < replace.length; i += 2) {
            xml = xml.replace(replace[i], replace[i + 1]);
        }
        Files.writeString(path, xml);
    }

    /** The sync states as the app publishes them. */
    static List<Integer> observeSyncStates() {
        List<Integer> states = new CopyOnWriteArrayList<Integer>();
        // Each notification on the sync URI queries the current state and appends it. The list is
        // copy-on-write so the test thread can read it while notifications add to it.
        app().getContentResolver().registerContentObserver(TvProvider2.SYNC_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                states.add(Sync2.State.query(app()));
            }
        });
        return states;
    }

    @Test
    public void mobileSyncInsertsAndPrefersTheApnThenWaitsForTheSettingsUrl() throws Exception {
        channelsWithApn("name=\"Digi\" apn=\"digi.net\" username=\"u\" password=\"p\"");
        startToMainScreen();
        // The inserted row carries the APN's attributes plus numeric 26201, split into mcc 262 and
        // mnc 01.
        assertEquals("Digi digi.net u p 26201 262 01",
                carriers.preferred("name", "apn", "user", "password", "numeric", "mcc", "mnc"));
        List<String> paths = server.getRequests().stream().map(r -> r.path()).collect(Collectors.toList());
        // /settings.xml must be requested before the first /sync. If /sync is missing, indexOf
        // gives -1 and the check fails. On failure the message shows the whole path list.
        assertTrue(paths.toString(), paths.contains("/settings.xml")
                && paths.indexOf("/settings.xml") < paths.indexOf("/sync"));
        assertEquals(Sync2.State.IDLE, Sync2.State.query(app()));
    }

    @Test
    public void settingsUrlNeverAnsweringAfterTheSwitchReportsIoError() throws Exception {
        carriers.add("Digi", "old.net", "26201");
        // The settings URL moves from port 8765 to port 1, so the request made after the switch
        // does not reach the test server.
        channelsWithApn("name=\"Digi\" apn=\"digi.net\"", "localhost:8765/settings.xml", "localhost:1/settings.xml");
        List<Integer> states = observeSyncStates();
        startToMainScreen();
        Screens.waitFor("end of the sync", () -> states.contains(Sync2.State.IDLE));
        // The existing Digi row is changed from old.net to digi.net rather than added again, and
        // it stays preferred even though the sync ended in IO_ERROR.
        assertEquals("Internet internet,Digi digi.net", carriers.rows("name", "apn"));
        assertEquals("Digi", carriers.preferred("name"));
        assertTrue(states.toString(), states.contains(Sync2.State.IO_ERROR));
    }

    @Test
    public void requestsGoThroughTheApnProxyOnMobileOnly() throws Exception {
        channelsWithApn("name=\"Digi\" apn=\"digi.net\" proxy_host=\"localhost\" proxy_port=\"8765\"");
        Activity main = startToMainScreen();
        // The proxy-connection header marks a request sent through the APN proxy. It is absent on
        // the channels XML, which is fetched before the APN it contains is applied, and present on
        // the sync.
        assertNull(server.getRequests("/channels.xml").get(0).headers().get("proxy-connection"));
        assertEquals("Keep-Alive", server.getRequests("/sync").get(0).headers().get("proxy-connection"));

        server.clearRequests();
        CarriersProvider.setNetwork(ConnectivityManager.TYPE_WIFI);
        Sync2.restart(main);
        Screens.waitFor("a sync on Wi-Fi", () -> !server.getRequests("/sync").isEmpty());
        assertNull(server.getRequests("/sync").get(0).headers().get("proxy-connection"));
    }

    @Test
    public void finishingTheMainScreenRestoresTheOriginalApn() throws Exception {
        channelsWithApn("name=\"Digi\" apn=\"digi.net\"");
        Activity eula = Screens.startLauncher(null);
        click(eula, R.id.eula_accept);
        Activity registration = next(eula);
        click(registration, R.id.registration_button_skip);
        // Building the main screen from the intent the registration screen started leaves the
        // controller with the test, so it can drive pause, stop and destroy itself.
        ActivityController<DigiviveFreeMainActivity> main = Robolectric.buildActivity(
                DigiviveFreeMainActivity.class, shadowOf(registration).getNextStartedActivity()).setup();
        waitForSync(main.get());
        assertEquals("Digi", carriers.preferred("name"));

        main.get().finish();
        main.pause().stop().destroy();
        assertEquals("Internet", carriers.preferred("name"));
    }

    @Test
    public void uncaughtExceptionRestoresTheOriginalApnThenGoesToTheDefaultHandler() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        channelsWithApn("name=\"Digi\" apn=\"digi.net\"");
        startToMainScreen();
        assertEquals("Digi", carriers.preferred("name"));

        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        // join returns only after the uncaught exception has been handled, because the handler
        // runs on the crashing thread before that thread ends.
        crash.start();
        crash.join();
        assertEquals("Internet", carriers.preferred("name"));
        assertEquals("crash", crashes.get(crashes.size() - 1).getMessage());
    }
}
