package com.norvolin.tvlib.generic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.widget.Adapter;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tv.digivivefree.DigiviveFreeMainActivity;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.RegistrationPreferencesActivity;
import com.norvolin.tvlib.view.ChannelListGallery;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Sync2Test extends AppFlow {

    @Test
    public void acceptRegistersThenMainScreenShowsServerChannels() throws Exception {
        Activity eula = Screens.startLauncher(null);
        eula.findViewById(R.id.eula_accept).performClick();
        Activity registration = next(eula);
        assertTrue(registration instanceof RegistrationPreferencesActivity);
        registration.findViewById(R.id.registration_button_skip).performClick();
        Activity main = waitForSync(next(registration));
        assertTrue(main instanceof DigiviveFreeMainActivity);

        ChannelListGallery gallery = (ChannelListGallery) main.findViewById(R.id.channels);
        Screens.waitFor("channels of the server", () -> gallery.getAdapter().getCount() == 4);
        List<String> names = new ArrayList<String>();
        Adapter adapter = gallery.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(ChannelProvider.getChannelName((Cursor) adapter.getItem(i)));
        }
        assertEquals("[News 24, Movie Time, Clips, Sport Eins]", names.toString());
        assertTrue(server.getRequests("/sync").size() > 0);
    }
}
