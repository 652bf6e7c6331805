package com.norvolin.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: `mvn -q test -Dtest=Launch` starts the launcher activity, saves its picture and prints its texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Activity activity = Screens.startLauncher(null);
        System.out.println("Started " + activity.getClass().getName() + ", picture: "
                + Screens.picture(activity, "start"));
        for (String text : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
