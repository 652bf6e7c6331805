/*
 * Checks the sync states published when the app waits for the channels XML on a start that already
 * has saved channels. A first start saves the channels, a flag turns on the wait, and a new
 * provider stands for the next start. The test then requires exactly PRESYNC, SYNC, IDLE.
 */
package com.norvolin.tv.digivive;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tvlib.generic.Sync2;
import com.norvolin.tvlib.generic.TvProvider2;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DigiviveSyncTest extends AppFlow {

    @Test
    public void waitingForChannelsXmlShowsChannelsProgressUntilItIsProcessed() throws Exception {
        startToMainScreen();
        // config_waitForChannelsXml true, as initConfig reads it
        Field wait = DigiviveTvApplication.class.getDeclaredField("mWaitForChannelsXml");
        wait.setAccessible(true);
        // The field is static, so it is set with a null target and holds for the rest of this
        // test's JVM class state.
        wait.set(null, true);

        // the next start: its sync begins with the saved channels
        Robolectric.setupContentProvider(TvProvider2.class, app().getPackageName());
        List<Integer> states = ApnTest.observeSyncStates();
        Sync2.proceed(app());
        Screens.waitFor("end of the sync", () -> states.contains(Sync2.State.IDLE));
        // The whole list is compared, so any extra or repeated state, such as a second SYNC, fails
        // the test.
        assertEquals("[" + Sync2.State.PRESYNC + ", " + Sync2.State.SYNC + ", " + Sync2.State.IDLE + "]",
                states.toString());
    }
}
