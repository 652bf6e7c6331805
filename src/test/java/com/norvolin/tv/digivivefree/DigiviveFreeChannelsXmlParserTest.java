/*
 * Checks two elements appended to the channels XML. An exit redirect must start the web page
 * exactly once and then end the main screen when it resumes, with only progress dialogs shown.
 * Cookies must be left off the first start's sync and sent with the /sync and /channels.xml
 * requests of the next start.
 */
package com.norvolin.tv.digivivefree;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.norvolin.host.AppFlow;
import com.norvolin.tvlib.app.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigiviveFreeChannelsXmlParserTest extends AppFlow {

    private void addToChannels(String xml) throws Exception {
        // The fragment goes just before the closing channels tag, inside the root element.
        replaceInContent("channels.xml", "</channels>", xml + "</channels>");
    }

    @Test
    public void exitRedirectOpensItsPageOnceThenTheAppEnds() throws Exception {
        addToChannels("<redirect action=\"exit\"><url>http://localhost:8765/help.html</url></redirect>");
        Activity main = startToMainScreen();
        // Idling runs the posted work that starts the redirect page, so the started intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:8765/help.html", page.getDataString());
        assertTrue(!main.isFinishing());

        // Back from the page: the main screen resumes and ends.
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Pausing and then resuming through Instrumentation plays the main screen's return from
        // the page, the point where the redirect should end it.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        // No second start on resume is what "opens its page once" requires.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
        // Neither the page nor the end is preceded by the connection-error dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertTrue(dialog instanceof ProgressDialog);
    }

    @Test
    public void cookiesGoWithTheNextStartsRequests() throws Exception {
        addToChannels("<cookies>session=42</cookies>");
        startToMainScreen();
        // The cookies come from this start's channels XML, so its own sync request must not carry
        // them yet.
        assertNull(server.getRequests("/sync").get(0).form().get("cookies"));
        server.clearRequests();
        restartApp();
        server.release();
        waitForSync(null);
        assertEquals("session=42", server.getRequests("/sync").get(0).form().get("cookies"));
        assertEquals("session=42", server.getRequests("/channels.xml").get(0).form().get("cookies"));
    }
}
