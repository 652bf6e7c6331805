package com.norvolin.tvlib.generic;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.stubs.BackendStub;
import com.norvolin.tvlib.R;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdProviderTest extends AppFlow {

    private static final String[] BANNERS = { "left", "down", "once", "old", "low" };

    /** Waits until the ad list is loaded and its banners are cached: the statistics are saved after them. */
    public static void waitForBanners() throws Exception {
        Screens.waitFor("banners", () -> new File(app().getFilesDir(), "adstat").exists());
    }

    private List<BackendStub.Request> bannerRequests() {
        return server.getRequests().stream().filter(r -> r.path().startsWith("/ads/")).collect(Collectors.toList());
    }

    @Test
    public void registeredStartRequestsListWithRegistrationAndCachesBanners() throws Exception {
        Activity eula = Screens.startLauncher(null);
        click(eula, R.id.eula_accept);
        Activity registration = next(eula);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("email", "ann@example.com")
                .putString("gender", "female").putInt("birthday", 1990).commit();
        click(registration, R.id.registration_button_ok);
        waitForBanners();

        BackendStub.Request list = server.getRequests("/ads.xml").get(0);
        Map<String, String> form = list.form();
        assertEquals("POST", list.method());
        assertEquals("[did, device, language, platform, sf, email, gender, birthday]", form.keySet().toString());
        assertEquals(TvApplication.getDeviceId_2(), form.get("did"));
        assertEquals(TvApplication.getStorefront(), form.get("sf"));
        assertEquals("ann@example.com female 1990", form.get("email") + " " + form.get("gender") + " " + form.get("birthday"));
        for (String name : BANNERS) {
            assertEquals(content("ads/" + name + ".png").length(),
                    new File(app().getCacheDir(), "http:/localhost:8765/ads/" + name + ".png").length());
        }

        // The next registered start loads the list anew; each banner is asked for with its own ETag,
        // read back from the statistics file, and is not sent again.
        Screens.startLauncher(null);
        Screens.waitFor("second banner round", () -> bannerRequests().size() == 2 * BANNERS.length);
        for (BackendStub.Request r : bannerRequests().subList(BANNERS.length, 2 * BANNERS.length)) {
            assertTrue(r.path(), r.headers().containsKey("if-none-match") && r.status() == 304);
        }
    }

    private static String banner(int channel) {
        Cursor c = AdProvider.queryBanner(app(), channel);
        c.moveToFirst();
        String file = new File(AdProvider.getUrl(c)).getName();
        c.close();
        return file;
    }

    @Test
    public void drawIsWeightedAmongSuitableAdsOfTopPriority() throws Exception {
        startToMainScreen();
        waitForBanners();
        int left = 0;
        for (int i = 0; i < 400; i++) {
            // channel 2: "left" (weight 3) and "down" (weight 1) of level 5; "low" has level 1
            String file = banner(2);
            assertTrue(file, file.equals("left.png") || file.equals("down.png"));
            left += file.equals("left.png") ? 1 : 0;
        }
        assertTrue("left " + left + " of 400", left > 250 && left < 350);
        // "left" allows "2, 1", "down" disallows "1;3", "once" allows "3"; "old" has expired
        for (int i = 0; i < 20; i++) {
            assertEquals("left.png", banner(1));
            assertEquals("down.png", banner(4));
        }
        assertEquals("once.png", banner(3));
    }

    @Test
    public void adWithoutIdIsLeftOutAndAdWithoutBannerUrlIsPassedOver() throws Exception {
        replaceInContent("ads.xml", "    <ad id=\"old\">",
                "    <ad><priority level=\"1\" weight=\"1\"/><url>http://localhost:8765/ads/low.png</url></ad>\n"
                        + "    <ad id=\"blank\"><priority level=\"10\" weight=\"1\"/><url></url></ad>\n"
                        + "    <ad id=\"old\">");
        startToMainScreen();
        // the banners after the one with no url are downloaded and the statistics saved
        waitForBanners();
        // "once" keeps its own level 9 and banner
        assertEquals("once.png", banner(3));
    }
}
