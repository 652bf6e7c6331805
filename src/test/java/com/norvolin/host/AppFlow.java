package com.norvolin.host;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.norvolin.stubs.BackendStub;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.Sync2;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** Builds, creates and resumes the activity that `from` started last; fails when it started none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return start(intent);
    }

    /** Builds, creates and resumes the activity that the intent names. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** First start: the EULA is accepted, registration skipped, and the main screen waits for the sync. */
    protected Activity startToMainScreen() throws Exception {
        Activity eula = Screens.startLauncher(null);
        eula.findViewById(R.id.eula_accept).performClick();
        Activity registration = next(eula);
        registration.findViewById(R.id.registration_button_skip).performClick();
        return waitForSync(next(registration));
    }

    /** Waits until the sync has ended (state IDLE or an error) and the main looper has run its work. */
    protected static Activity waitForSync(final Activity main) throws Exception {
        Screens.waitFor("sync", () -> Sync2.State.query(main) <= Sync2.State.IDLE);
        return main;
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
