package com.norvolin.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.norvolin.stubs.BackendStub;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.Sync2;
import com.norvolin.tvlib.generic.TvProvider2;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the backend stand-in: each test gets its own copy of the
 * stand-in's content (tests may edit it) and walks the screens as a user would.
 */
public abstract class AppFlow {

    protected BackendStub server;

    @Before
    public void startServer() throws Exception {
        // Framework code (Time.setToNow) reads Robolectric's clock, which starts in 1970; the app's own
        // System.currentTimeMillis() is the real one. The clock is set to the real time, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = BackendStub.start(BackendStub.copyContent(Files.createTempDirectory("content").toFile()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected File content(String path) {
        return new File(server.getContent(), path);
    }

    /** Replaces text in this test's copy of a content file. */
    protected void replaceInContent(String path, String from, String to) throws java.io.IOException {
        Files.writeString(content(path).toPath(), Files.readString(content(path).toPath()).replace(from, to));
    }

    /** Builds, creates and resumes the activity that `from` started last; fails when it started none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return start(intent);
    }

    /** Builds, creates and resumes the activity that the intent names. */
    public static Activity start(Intent intent) {
        return Screens.build(intent).get();
    }

    /** First start: the EULA is accepted, registration skipped, and the main screen waits for the sync. */
    protected Activity startToMainScreen() throws Exception {
        return waitForSync(openMainScreen());
    }

    /** First start up to the main screen, without waiting for the sync. */
    protected static Activity openMainScreen() throws Exception {
        return mainScreenController().get();
    }

    /** First start up to the main screen, without waiting for the sync; its controller (to rebuild it). */
    protected static ActivityController<? extends Activity> mainScreenController() throws Exception {
        Activity eula = Screens.startLauncher(null);
        eula.findViewById(R.id.eula_accept).performClick();
        Activity registration = next(eula);
        registration.findViewById(R.id.registration_button_skip).performClick();
        return started(registration);
    }

    /** Waits until the sync has ended (state IDLE or an error) and the main looper has run its work. */
    protected static Activity waitForSync(final Activity main) throws Exception {
        Screens.waitFor("sync", () -> Sync2.State.query(app()) <= Sync2.State.IDLE);
        return main;
    }

    /**
     * A new start of the app's process: a new provider (sync agent, channels read from storage), then
     * Application.onCreate. The stand-in holds its answers, so the new sync waits until server.release().
     */
    protected void restartApp() throws Exception {
        server.hold();
        Robolectric.setupContentProvider(TvProvider2.class, app().getPackageName());
        ((Application) app()).onCreate();
        Screens.waitFor("sync start", () -> Sync2.State.query(app()) > Sync2.State.IDLE);
    }

    /** Waits until a dialog shows; returns it. */
    protected static Dialog shownDialog() throws Exception {
        Screens.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Selects the channel at the gallery position on the main screen and taps its preview; the player it opens. */
    protected static ActivityController<? extends Activity> watch(final Activity main, int position) throws Exception {
        ((android.widget.AdapterView<?>) main.findViewById(R.id.channels)).setSelection(position);
        click(main, R.id.preview);
        return started(main);
    }

    /** Waits until `from` has started an activity, then builds, creates and resumes it. */
    protected static ActivityController<? extends Activity> started(final Activity from) throws Exception {
        Screens.waitFor("started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        return Screens.build(shadowOf(from).getNextStartedActivity());
    }

    /** Lets the player's clock run until the loading page has gone (playback has begun). */
    protected static void waitForPlayback(Activity player) throws Exception {
        final android.widget.ViewFlipper flipper = (android.widget.ViewFlipper) player.findViewById(R.id.fullscreen_main_flipper);
        long end = System.currentTimeMillis() + 20000;
        while (flipper.getCurrentView().getId() != R.id.fullscreen_main_empty) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for playback");
            Thread.sleep(20);
        }
    }

    /** The address the player's MediaPlayer was given, "" before it has one. */
    protected static String playedUrl(Activity player) {
        android.media.MediaPlayer mp = org.robolectric.util.ReflectionHelpers.getField(player, "mPlayer");
        return shadowOf(mp).getDataSource() == null ? ""
                : org.robolectric.util.ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
    }

    /** Waits until the main screen's gallery shows the four channels of the stand-in's channels XML. */
    protected static com.norvolin.tvlib.view.ChannelListGallery serverChannelsShown(Activity main) throws Exception {
        final com.norvolin.tvlib.view.ChannelListGallery gallery =
                (com.norvolin.tvlib.view.ChannelListGallery) main.findViewById(R.id.channels);
        Screens.waitFor("channels of the server", () -> gallery.getAdapter().getCount() == 4);
        return gallery;
    }
}
