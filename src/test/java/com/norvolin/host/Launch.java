package com.norvolin.host;

import android.app.Activity;

import com.norvolin.stubs.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=Launch` starts the backend stand-in and the launcher activity, saves a picture of
 * the screen and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        BackendStub server = BackendStub.start();
        Activity activity = Screens.startLauncher(null);
        System.out.println("Started " + activity.getClass().getName() + ", picture: "
                + Screens.picture(activity, "start"));
        for (String text : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        for (BackendStub.Request request : server.getRequests()) {
            System.out.println("stand-in served: " + request);
        }
        server.stop();
    }
}
