/*
 * Robolectric test of the channel setup screen opened from the main menu. It toggles a channel,
 * drags one by its handle, and moves one with the context menu. It checks that Back commits the
 * order to the main gallery, which lists only enabled channels. With every channel disabled, Back
 * is refused, and finishing anyway drops the edits. The order must also survive a process restart,
 * both before and after the next sync. open(main) sets the shared controller and list fields, so
 * it must run before the other helpers. rows reads the setup list with disabled marks, and gallery
 * reads the main screen's channel list.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norvolin.host.AppFlow;
import com.norvolin.host.Screens;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.ChannelProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelSetupActivityTest extends AppFlow {

    /**
     * Controller of the setup activity opened last; its pause, stop and destroy are what commit or
     * drop the edits.
     */
    private ActivityController<ChannelSetupActivity> controller;
    private ListView list;

    @Test
    public void channelsAreSwitchedMovedAndCommittedToTheGallery() throws Exception {
        Activity main = startToMainScreen();
        open(main);
        // The starting order is the four channels of the test content, all enabled.
        assertEquals("[News 24, Movie Time, Clips, Sport Eins]", rows());
        View row = layout().getChildAt(0);
        // A row shows name, description and language, plus a logo and a checked enabled box.
        assertEquals("[News 24, News around the clock, EN]", Screens.texts(row).toString());
        assertNotNull(((ImageView) row.findViewById(R.id.logo)).getDrawable());
        assertTrue(((CheckBox) row.findViewById(R.id.enabled)).isChecked());

        // A click on position 1 flips Movie Time to disabled without moving it.
        list.performItemClick(row, 1, 1);
        assertEquals("[News 24, Movie Time off, Clips, Sport Eins]", rows());

        // dragging News 24 by its handle onto the third row
        View dragger = layout().getChildAt(0).findViewById(R.id.dragger);
        // The handle's offsets are relative to its row, so the first row's top is added to get a
        // point in the list's coordinates.
        int x = dragger.getLeft() + dragger.getWidth() / 2;
        int y = list.getChildAt(0).getTop() + dragger.getTop() + dragger.getHeight() / 2;
        View third = list.getChildAt(2);
        // Down on the handle, then move and release over the third row's middle, places News 24 at
        // index 2.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, third.getTop() + third.getHeight() / 2);
        touch(MotionEvent.ACTION_UP, x, third.getTop() + third.getHeight() / 2);
        assertEquals("[Movie Time off, Clips, News 24, Sport Eins]", rows());

        // The last row's menu offers only upward moves, and item 1, "Move to top", puts Sport Eins
        // first. The first row then offers only downward moves.
        AlertDialog menu = contextMenu(3);
        assertEquals("[Move up, Move to top]", titles(menu));
        shadowOf(menu).clickOnItem(1);
        assertEquals("[Sport Eins, Movie Time off, Clips, News 24]", rows());
        assertEquals("[Move down, Move to bottom]", titles(contextMenu(0)));

        // Back followed by teardown commits the order. The gallery omits Movie Time because it is
        // disabled.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        assertEquals("[Sport Eins, Clips, News 24]", gallery(main));

        // all disabled: Back is refused, and finishing anyway resets the changes
        open(main);
        // Reset restores the original order with all channels enabled.
        shadowOf(controller.get()).clickMenuItem(R.id.reset);
        assertEquals("[News 24, Movie Time, Clips, Sport Eins]", rows());
        shadowOf(controller.get()).clickMenuItem(R.id.disable_all);
        shadowOf(controller.get()).clickMenuItem(R.id.enable_all);
        shadowOf(controller.get()).clickMenuItem(R.id.disable_all);
        assertEquals("[News 24 off, Movie Time off, Clips off, Sport Eins off]", rows());
        // With all channels off, Back leaves the activity running and shows the
        // channels_not_selected dialog.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.channels_not_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Finishing without a valid Back leaves the gallery on the last committed order: the reset
        // and the disabling are dropped.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertEquals("[Sport Eins, Clips, News 24]", gallery(main));
        open(main);
        // Reopening shows the committed order, including the disabled Movie Time.
        assertEquals("[Sport Eins, Movie Time off, Clips, News 24]", rows());

        // a new process keeps the order, before and after its sync
        restartApp();
        // After restartApp, the launcher leads straight on to the main screen, whose gallery
        // already shows the stored order.
        Activity again = next(Screens.startLauncher(null));
        Screens.waitFor("stored order", () -> "[Sport Eins, Clips, News 24]".equals(gallery(again)));
        // The sync is awaited only after server.release(), so the check above sees the order from
        // before the sync and the next one sees it after.
        server.release();
        waitForSync(again);
        assertEquals("[Sport Eins, Clips, News 24]", gallery(again));
    }

    private void open(Activity main) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.channels_reorder));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup() drives the activity through create, start and resume with the intent the main
        // screen started.
        controller = Robolectric.buildActivity(ChannelSetupActivity.class, intent).setup();
        list = (ListView) controller.get().findViewById(android.R.id.list);
    }

    /** The rows' names, with "off" after a disabled one. */
    private String rows() {
        // Idling first lets pending list updates land before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The setup adapter's items are cursors positioned on a channel row.
            Cursor c = (Cursor) adapter.getItem(i);
            out.add(ChannelProvider.getChannelName(c) + (ChannelProvider.isChannelEnabled(c) ? "" : " off"));
        }
        return out.toString();
    }

    private ListView layout() {
        // Rows exist only after a layout pass; 480 by 800 gives the list its child views and their
        // coordinates.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void touch(int action, int x, int y) {
        // Every event carries down and event time 0 and meta state 0; only the action and the
        // point differ.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private AlertDialog contextMenu(int position) {
        // Layout first, so the child at that position exists for the menu.
        layout().showContextMenuForChild(list.getChildAt(position));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String titles(AlertDialog menu) {
        // The shadow's adapter holds the menu items, read here by title.
        Adapter items = shadowOf(menu).getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            out.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return out.toString();
    }

    private static String gallery(Activity main) throws Exception {
        // Idling first lets the committed order reach the gallery's adapter.
        shadowOf(Looper.getMainLooper()).idle();
        Adapter adapter = ((AdapterView<?>) main.findViewById(R.id.channels)).getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(ChannelProvider.getChannelName((Cursor) adapter.getItem(i)));
        }
        return out.toString();
    }
}
