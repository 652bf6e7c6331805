/*
 * Follows ads in the player. It covers the loading banner picked by shape, the show, click and
 * e-mail beacons the stub logs under /adlog, a banner as high as the display, and the chooser
 * listing a banner's actions. Each test waits for the main screen's banners to be cached, then
 * starts FullscreenActivity through VideoStream on a chosen channel. The player's ViewFlipper page
 * tells which banner shape is showing. Some tests first edit the served ads.xml to add a CALL
 * action or change the switch target.
 */
package com.norvolin.tvlib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ViewFlipper;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.activity.FullscreenActivity;
import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.app.activity.WebViewActivity;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.AdProviderTest;
import com.norvolin.tvlib.generic.ChannelProvider;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest extends AppFlow {

    /** The player started on the channel's stream as VideoStream starts it. */
    private static FullscreenActivity play(Activity main, int channel) {
        // Moves the channel cursor to the row with the given id, then starts the player the way
        // the app does and returns the activity it started.
        Cursor c = ChannelProvider.managedQuery(main, false);
        while (c.moveToNext() && ChannelProvider.getChannelId(c) != channel) {
        }
        new VideoStream(c, null).startFullscreenActivity((TvActivity) main);
        return (FullscreenActivity) next(main);
    }

    private static int page(Activity player) {
        // The id of the flipper's current child names the page, such as the down or the left
        // loading banner.
        return ((ViewFlipper) player.findViewById(R.id.fullscreen_main_flipper)).getCurrentView().getId();
    }

    private Map<String, String> beacon(String path) throws Exception {
        // Waits until the beacon path has been requested, then returns the query parameters of the
        // first such request.
        Screens.waitFor(path, () -> server.getRequests(path).size() > 0);
        return server.getRequests(path).get(0).query();
    }

    private Activity mainScreenWithBanners() throws Exception {
        Activity main = startToMainScreen();
        // The banners must be cached before the player starts, so the draw has banners to choose
        // from.
        AdProviderTest.waitForBanners();
        return main;
    }

    @Test
    public void bannerByShapeIsSignalledWhenStreamStartsAndCountedAcrossRestart() throws Exception {
        Activity main = mainScreenWithBanners();
        FullscreenActivity player = play(main, 3);
        // Channel 3 opens on the down banner of the once ad; once playback starts, the show beacon
        // reports ad once on ch 3 with a time above zero.
        assertEquals(R.id.fullscreen_main_loading_banner_down, page(player));
        assertNotNull(((ImageView) player.findViewById(R.id.fullscreen_main_loading_banner_down).findViewById(R.id.banner)).getDrawable());
        waitForPlayback(player);
        Map<String, String> shown = beacon("/adlog/show");
        assertEquals("once 3", shown.get("ad") + " " + shown.get("ch"));
        assertTrue(shown.get("t"), Integer.parseInt(shown.get("t")) > 0);

        // A registered start loads the list anew; the stored show count keeps the once-only ad off.
        Screens.startLauncher(null);
        // A second request for low.png marks the second round of banner loads.
        Screens.waitFor("reload", () -> server.getRequests("/ads/low.png").size() == 2);
        player = play(main, 3);
        // The once ad has already been shown, so channel 3 now gets the left banner.
        assertEquals(R.id.fullscreen_main_loading_banner_left, page(player));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leftBannerAsHighAsTheDisplayIsShownAsDecoded() throws Exception {
        int height = app().getResources().getDisplayMetrics().heightPixels;
        // Native graphics mode decodes real images, and the served left.png is replaced by a
        // 60-pixel-wide image as high as the display.
        ImageIO.write(new BufferedImage(60, height, BufferedImage.TYPE_INT_RGB), "png", content("ads/left.png"));
        FullscreenActivity player = play(mainScreenWithBanners(), 1);
        assertEquals(R.id.fullscreen_main_loading_banner_left, page(player));
        ImageView banner = (ImageView) player.findViewById(R.id.fullscreen_main_loading_banner_left).findViewById(R.id.banner);
        Bitmap shown = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        assertEquals(height, shown.getHeight());
        // The shown bitmap keeps the full display height and is not recycled.
        assertFalse(shown.isRecycled());
    }

    @Test
    public void clickOnBannerWithOneActionRunsIt() throws Exception {
        FullscreenActivity player = play(mainScreenWithBanners(), 3);
        // Channel 3's banner has a single action, a link, so the click runs it without a chooser:
        // WebViewActivity opens the help page, the player finishes and a click beacon with action
        // link is sent.
        click(player, R.id.banner);
        Intent link = shadowOf(player).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://localhost:8765/help.html", link.getDataString());
        assertTrue(player.isFinishing());
        assertEquals("link", beacon("/adlog/click").get("action"));
    }

    /**
     * Clicks the left banner, adds the chooser's item titles to the given list and returns the
     * dialog.
     */
    private static AlertDialog chooser(Activity player, List<String> titles) {
        player.findViewById(R.id.fullscreen_main_loading_banner_left).findViewById(R.id.banner).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        return dialog;
    }

    private List<String> clicked(int count) throws Exception {
        // Waits for at least count click beacons and returns their action values in request order.
        Screens.waitFor("action beacons", () -> server.getRequests("/adlog/click").size() >= count);
        return server.getRequests("/adlog/click").stream().map(r -> r.query().get("action")).collect(Collectors.toList());
    }

    @Test
    public void chooserListsActionsAndPlayerWaitsWhileItIsOpen() throws Exception {
        // The stream takes a second to prepare, so the chooser opens before it is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 1000));
        // With an e-mail stored, the chooser also lists Send e-mail.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("email", "ann@example.com").commit();
        FullscreenActivity player = play(mainScreenWithBanners(), 1);
        assertEquals(R.id.fullscreen_main_loading_banner_left, page(player));
        List<String> titles = new ArrayList<String>();
        AlertDialog dialog = chooser(player, titles);
        assertEquals("[Open link, Send e-mail, Switch channel, Open link]", titles.toString());
        // Three seconds of looper time pass the one-second preparation, yet the player stays on
        // the left banner while the chooser is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.id.fullscreen_main_loading_banner_left, page(player));

        // Row 1 is Send e-mail: it sends a click beacon with action email and an /adlog/email
        // beacon for ad left, and playback then starts.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("[email]", clicked(1).toString());
        assertEquals("left", beacon("/adlog/email").get("ad"));
        waitForPlayback(player);
    }

    @Test
    public void rowIdsNameTheirActionsWhenEmailAndCallAreLeftOut() throws Exception {
        // A CALL action is inserted before SWITCH_CHANNEL, yet the titles show neither it nor Send
        // e-mail, so row 1 is Switch channel and row 2 the second link.
        replaceInContent("ads.xml", "<action type=\"SWITCH_CHANNEL\"",
                "<action type=\"CALL\" target=\"5550100\"/>\n        <action type=\"SWITCH_CHANNEL\"");
        FullscreenActivity player = play(mainScreenWithBanners(), 1);
        List<String> titles = new ArrayList<String>();
        chooser(player, titles).getListView().performItemClick(null, 1, 1);
        assertEquals("[Open link, Switch channel, Open link]", titles.toString());
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it finds; the new player is on
        // channel 2, the switch target.
        Screens.waitFor("channel 2", () -> (next[0] = shadowOf(player).getNextStartedActivity()) != null);
        assertEquals(2, VideoStream.getVideoStream(next[0]).ChannelId);

        // Row 2 is the second link: it opens the help page with ?browser through ACTION_VIEW,
        // finishes the player and sends a browser beacon after the switch one, but no e-mail
        // beacon.
        chooser(player, new ArrayList<String>()).getListView().performItemClick(null, 2, 2);
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://localhost:8765/help.html?browser", view.getAction() + " " + view.getDataString());
        assertTrue(player.isFinishing());
        assertEquals("[switch, browser]", clicked(2).toString());
        assertFalse(server.getRequests().stream().anyMatch(r -> r.path().equals("/adlog/email")));
    }

    @Test
    public void switchChannelOpensTheNamedClipOfAVodChannel() throws Exception {
        // A target of "4:clip-102" names channel 4 and a clip guid, so the switch opens that clip
        // of the VOD channel.
        replaceInContent("ads.xml", "target=\"2\"", "target=\"4:clip-102\"");
        FullscreenActivity player = play(mainScreenWithBanners(), 1);
        chooser(player, new ArrayList<String>()).getListView().performItemClick(null, 1, 1);
        Intent[] next = new Intent[1];
        Screens.waitFor("the clip", () -> (next[0] = shadowOf(player).getNextStartedActivity()) != null);
        VideoStream clip = VideoStream.getVideoStream(next[0]);
        assertEquals("4 clip-102", clip.ChannelId + " " + clip.Guid);
    }

    @Test
    public void switchChannelToAClipTheFeedLacksOpensNothing() throws Exception {
        // clip-999 is not in the feed: nothing starts, but the switch beacon is still sent.
        replaceInContent("ads.xml", "target=\"2\"", "target=\"4:clip-999\"");
        FullscreenActivity player = play(mainScreenWithBanners(), 1);
        chooser(player, new ArrayList<String>()).getListView().performItemClick(null, 1, 1);
        assertNull(shadowOf(player).getNextStartedActivity());
        assertEquals("[switch]", clicked(1).toString());
    }
}
