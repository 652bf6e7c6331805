/*
 * Walks the web view screen opened from the last item of the main screen's options menu. It checks
 * the loaded URL, the progress and waiting indicators, the title, the page kept across a restart,
 * back handling and the close button. The WebView is driven through its Robolectric shadow, which
 * records loaded URLs and goBack calls and lets the test set canGoBack and call the chrome client
 * directly.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tvlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends AppFlow {

    @Test
    public void loadsPageShowsTitleAndProgressBackGoesBackCloseFinishes() throws Exception {
        Activity main = startToMainScreen();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem help = menu.getItem(menu.size() - 1);
        // The menu item's intent is built into a controller rather than started, so lifecycle
        // steps can be driven by hand below.
        ActivityController<? extends Activity> controller = Screens.build(help.getIntent());
        Activity web = controller.get();

        WebView view = (WebView) web.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("http://localhost:8765/help.html", shadow.getLastLoadedUrl());

        WebChromeClient chrome = shadow.getWebChromeClient();
        // At 40 percent both indicators show; at 100 both turn INVISIBLE, not GONE.
        chrome.onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, web.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.waiting).getVisibility());
        chrome.onProgressChanged(view, 100);
        assertEquals(View.INVISIBLE, web.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, web.findViewById(R.id.waiting).getVisibility());
        chrome.onReceivedTitle(view, "Help");
        assertEquals(view.getTitle(), ((TextView) web.findViewById(R.id.name)).getText().toString());

        // Back in the app after browsing on: the page the user is on stays.
        view.loadUrl("http://localhost:8765/help.html#more");
        // A full stop and restart must not reload the start page: the last loaded URL stays the
        // one with the #more anchor.
        controller.pause().stop().restart().start().resume();
        assertEquals("http://localhost:8765/help.html#more", shadow.getLastLoadedUrl());

        // With history, back calls goBack once and keeps the screen; without it, back finishes the
        // activity.
        shadow.setCanGoBack(true);
        pressBack(web);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadow.setCanGoBack(false);
        pressBack(web);
        assertTrue(web.isFinishing());

        // The first instance is already finishing, so a second one is started to check the close
        // button.
        Activity again = start(help.getIntent());
        click(again, R.id.close);
        assertTrue(again.isFinishing());
    }

    /**
     * Sends a down and then an up event for the back key, the pair a real key press delivers.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
