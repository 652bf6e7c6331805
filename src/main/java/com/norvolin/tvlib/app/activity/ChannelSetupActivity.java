/*
 * Lets the user reorder, enable and disable TV channels through a list backed by
 * ChannelListAdapter's cursor, with every edit passed to ChannelProvider. Drag drops and the
 * context menu both end in drop, which moves a channel by its row id. A tap passes its position to
 * SwitchChannel, and the options menu enables all, disables all or resets the order. When the
 * activity finishes, onPause commits the edits, or resets them if every channel ended up disabled;
 * Back is intercepted so that leaving with nothing enabled shows a warning instead.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norvolin.tvlib.ChannelListAdapter;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.widgets.TouchInterceptor;

public class ChannelSetupActivity extends Activity implements TouchInterceptor.DropListener,
        AdapterView.OnItemClickListener {
    /**
     * Dialog id for the warning that no channel is enabled.
     */
    private static final int DLG_ALL_DISABLED = 1;
    /**
     * Saved-state key, so the drag hint toast appears only on a fresh start and not after a
     * restore.
     */
    private static final String TOAST_SHOWN = "toast_shown";
    private ChannelListAdapter channelListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_reorder);
        this.channelListAdapter = new ChannelListAdapter(this
                , TvApplication.getLogoCache().createCopy()
                , R.layout.channel_item_with_description, true);
        // The layout's list must be a TouchInterceptor, which reports drags to drop through
        // setDropListener.
        TouchInterceptor listView = (TouchInterceptor) findViewById(android.R.id.list);
        listView.setAdapter(channelListAdapter);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(this);
        listView.setDropListener(this);

        if ((savedInstanceState == null)
                || !savedInstanceState.getBoolean(TOAST_SHOWN, false)) {
            Toast.makeText(this, R.string.drag_to_reorder, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Changes are applied only when the activity is finishing, not on every pause.
        if (isFinishing()) {
            Cursor cursor = channelListAdapter.getCursor();
            // An all-disabled list is not committed; ResetChanges is called instead.
            if (isAllDisabled()) {
                ChannelProvider.ResetChanges(cursor);
            } else {
                ChannelProvider.Commit(cursor);
            }
        }
    }

    private boolean isAllDisabled() {
        Cursor cursor = channelListAdapter.getCursor();
        // Walks the cursor, returning false at the first enabled channel and true for an empty
        // cursor or one with none enabled.
        if (cursor.moveToFirst()) {
            do {
                if (ChannelProvider.isChannelEnabled(cursor)) {
                    return false;
                }
            } while (cursor.moveToNext());
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAllDisabled()) {
                // Back does not finish while nothing is enabled; the user stays and sees the
                // warning.
                showDialog(DLG_ALL_DISABLED);
            } else {
                finish();
            }
            // Back is consumed in both branches, so the default handling does not also finish the
            // activity.
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true: any saved state means the toast was already shown.
        outState.putBoolean(TOAST_SHOWN, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DLG_ALL_DISABLED) {
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.channels_not_selected)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        int posLast = channelListAdapter.getCount() - 1;
        // With zero or one channel there is nothing to move, so no menu is inflated.
        if (posLast <= 0) {
            return;
        }

        getMenuInflater().inflate(R.menu.channel_reorder_context_menu, menu);

        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

        // The first item loses the upward entries and the last item the downward ones; with 5
        // channels, position 4 keeps only move up and move top.
        if (position <= 0) {
            menu.removeItem(R.id.move_up);
            menu.removeItem(R.id.move_top);
        }
        if (position >= posLast) {
            menu.removeItem(R.id.move_down);
            menu.removeItem(R.id.move_bottom);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int pos = menuInfo.position;
        int posLast = channelListAdapter.getCount() - 1;

        int id = item.getItemId();
        if (id == R.id.move_up) {
            // Targets are clamped to 0..posLast, though the menu already hides moves past the
            // ends.
            drop(pos, Math.max(pos - 1, 0));
            result = true;
        } else if (id == R.id.move_down) {
            drop(pos, Math.min(pos + 1, posLast));
            result = true;
        } else if (id == R.id.move_top) {
            drop(pos, 0);
            result = true;
        } else if (id == R.id.move_bottom) {
            drop(pos, posLast);
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ChannelProvider.SwitchChannel(channelListAdapter.getCursor(), position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.channel_reorder_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the three handled items report the event consumed; only the default case
        // asks the superclass.
        boolean result = true;
        Cursor cursor = channelListAdapter.getCursor();

        switch (item.getItemId()) {
            case R.id.enable_all:
                ChannelProvider.EnableAllChannels(cursor);
                break;
            case R.id.disable_all:
                ChannelProvider.DisableAllChannels(cursor);
                break;
            case R.id.reset:
                ChannelProvider.ResetChannelsOrder(cursor);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void drop(int from, int to) {
        Cursor cursor = channelListAdapter.getCursor();
        // The source position is turned into that channel's row id, while the target stays a list
        // position.
        ChannelProvider.MoveChannel(cursor, channelListAdapter.getItemId(from), to);
    }
}
