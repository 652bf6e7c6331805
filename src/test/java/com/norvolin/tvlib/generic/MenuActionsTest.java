/*
 * Checks the menu actions defined by the server. The last options-menu item comes from the served
 * content and opens the web view or, with default_browser set, a plain view intent. A new
 * MenuActions reloads the actions from the saved file in the device's language.
 */
package com.norvolin.tvlib.generic;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.norvolin.host.AppFlow;
import com.norvolin.tvlib.app.activity.WebViewActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest extends AppFlow {

    @Test
    public void serverActionReplacesSubscriptionsAndOpensWebView() throws Exception {
        Activity main = startToMainScreen();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(android.R.id.summary));
        android.view.MenuItem help = menu.getItem(menu.size() - 1);
        assertEquals("Help", help.getTitle().toString());

        // onOptionsItemSelected returns true when it handles the item; the web view then opens on
        // the served help page.
        assertTrue(main.onOptionsItemSelected(help));
        Activity web = next(main);
        assertTrue(web instanceof WebViewActivity);
        assertEquals("http://localhost:8765/help.html", web.getIntent().getDataString());

        // after a restart the actions come from the saved file, in the device's language
        Locale.setDefault(Locale.GERMAN);
        MenuActions saved = new MenuActions();
        // Load returns true when the saved actions were read; the help action is then the first
        // saved item.
        assertTrue(saved.Load(main));
        assertEquals("Hilfe", saved.getItems().get(0).mText);
        assertEquals("http://localhost:8765/help.html", saved.getItems().get(0).mAction.getIntent(main).getDataString());
    }

    @Test
    public void defaultBrowserActionOpensViewIntent() throws Exception {
        // Adding default_browser="true" to the link entry in channels.xml turns the action into an
        // implicit view intent.
        replaceInContent("channels.xml", "type=\"link\"", "type=\"link\" default_browser=\"true\"");
        Activity main = startToMainScreen();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        Intent intent = menu.getItem(menu.size() - 1).getIntent();
        // A null component means the system picks the app that views the URL.
        assertNull(intent.getComponent());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8765/help.html", intent.getDataString());
    }
}
