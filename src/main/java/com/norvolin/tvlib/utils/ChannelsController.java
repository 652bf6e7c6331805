/*
 * Connects a gallery of channels with a preview area and a list of video-on-demand clips.
 * Selecting a channel only sets a flag and queues an idle handler, so a burst of selections is
 * handled once the message queue goes idle. queueIdle then shows the clip list for VOD channels or
 * hands TV channels to the owning activity. Opening goes through Open, which builds a video stream
 * from the selected channel row and, for VOD, from the chosen clip row.
 */
package com.norvolin.tvlib.utils;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvolin.tvlib.ChannelListAdapter;
import com.norvolin.tvlib.ChannelPreview;
import com.norvolin.tvlib.ClipListAdapter;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.view.ChannelListGallery;

public class ChannelsController implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, MessageQueue.IdleHandler {
    
    private static final String CHANNEL_ID = "c";
    private static final String SCROLL_POSITION = "p";
    /**
     * The last VOD channel whose clip list was scrolled to the top; it is saved and restored so a
     * recreated screen keeps its clip position for the same channel.
     */
    private int lastCahnnelId = -1;
    
    public static abstract class ChannelsBrowserActivity extends TvActivity {
        
        protected ChannelsController mChannels;
        
        public void prepareToPlay() {} 

        /**
         * For a VOD channel this plays the clip selected in the list, if there is one; otherwise
         * it opens the channel's own stream.
         */
        @Override
        public void play() {
            if (mChannels != null) {
                Cursor channel = mChannels.getChannelCursor();
                if (channel != null)
                    if (ChannelProvider.isChannelVOD(channel)) {
                        Cursor clipCursor = mChannels.mVodAdapter.getCursor();
                        int pos = mChannels.mVodList.getSelectedItemPosition();
                        if (clipCursor != null && clipCursor.moveToPosition(pos))
                            mChannels.Open(clipCursor);
                    }
                    else
                        mChannels.Open(null);
            }
        }
        
        public abstract void onTvChannelSelected(Cursor cursor);
    }
    
    public final ChannelPreview mPreview;
    public final ChannelListGallery mGallery;
    public final ChannelListAdapter mChannelsAdapter;
    public final ClipListAdapter mVodAdapter;
    public final TextView mTitle;
    public final AdapterView<CursorAdapter> mVodList;
    public final ViewSwitcher mVodSwitcher;
    private final ChannelsBrowserActivity mOwner;
    
    public void restore(Bundle savedState) {
        int lastPos = savedState.getInt(SCROLL_POSITION);
        lastCahnnelId = savedState.getInt(CHANNEL_ID);
        // The restored position is applied as the selection; save stores the last visible row.
        mVodList.setSelection(lastPos);
    }
    public void save(Bundle savedState) {
        int curPos = mVodList.getLastVisiblePosition();
        savedState.putInt(SCROLL_POSITION, curPos);
        savedState.putInt(CHANNEL_ID, lastCahnnelId);        
    }
    public ChannelsController(ChannelsBrowserActivity owner, ChannelListAdapter adapterChannels, ClipListAdapter adapterVOD) {
        mOwner = owner;
        mChannelsAdapter = adapterChannels;
        mGallery = (ChannelListGallery)owner.findViewById(R.id.channels);
        mGallery.setCallbackDuringFling(false);
        mGallery.setOnItemSelectedListener(this);
        mGallery.setAdapter(mChannelsAdapter);

        mVodAdapter = adapterVOD;
        mVodList = (AdapterView<CursorAdapter>)owner.findViewById(R.id.vod_clip_list);
        mVodList.setOnItemClickListener(this);
        mVodList.setAdapter(mVodAdapter);
        
        mPreview = new ChannelPreview(owner);
        mPreview.mNoteView.setVisibility(View.GONE);
        mPreview.mNoteView.setText(R.string.channel_disabled);
        mPreview.mImageView.setOnClickListener(this);
        owner.findViewById(R.id.preview_area).setOnClickListener(this);
        
        mTitle = (TextView)owner.findViewById(android.R.id.title);
        mVodSwitcher = (ViewSwitcher)owner.findViewById(R.id.vod_switcher);
    }
    
    /**
     * Returns the channel cursor moved to the gallery's selected row, or null when nothing is
     * selected or the row is out of range; callers read the current row.
     */
    public Cursor getChannelCursor() {
        Cursor cursor = null;
        int pos = mGallery.getSelectedItemPosition();
        if (pos >= 0) {
            cursor = mChannelsAdapter.getCursor();
            if (cursor == null || pos >= cursor.getCount() || !cursor.moveToPosition(pos))
                return null;
        }
        return cursor;
    }

    public void ShowPreview(Cursor cursor) {
        mPreview.Show(ChannelProvider.getChannelId(cursor), ChannelProvider.getChannelPreview(cursor));
    }

    public void PausePreview() {
        mPreview.Show(0, null);
    }
    
    /**
     * Searches the channels from the first row for the id. On a match the gallery jumps there
     * without animation and the position and id are stored in preferences; a VOD channel then
     * scrolls its clip list to the top, while a TV channel starts playing at once. Returns false
     * when the id is absent or there are no channels.
     */
    public boolean openChannel(int id) {
        boolean found = false;
        Cursor cursor = mChannelsAdapter.getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            int pos = 0;
            do {
                if ((found = (ChannelProvider.getChannelId(cursor) == id))) {
                    mGallery.setSelection(pos,false);
                    PreferenceUtil.setPosition(pos);
                    PreferenceUtil.setId(id);
                    if (ChannelProvider.isChannelVOD(cursor))
                        mVodList.setSelection(0);
                    else
                        TvApplication.getInstance().createVideoStream(cursor,null).Open(mOwner,false);
                    break;
                }
                pos++;
            }
            while (cursor.moveToNext());
         }
        return found;
    }
    
    public void onClick(View v) {
        Cursor cursor = getChannelCursor();
        // A tap on the preview plays only TV channels; VOD channels are played from the clip list.
        if (cursor != null && !ChannelProvider.isChannelVOD(cursor))
            Open(null);
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Cursor clipCursor = mVodAdapter.getCursor();
        if (clipCursor != null && clipCursor.moveToPosition(pos))
            Open(clipCursor);
    }
    
    /**
     * prepareToPlay runs and the gallery position is saved before the stream opens.
     */
    private void Open(Cursor clipCursor) {
        Cursor cursor = getChannelCursor();
        if (cursor != null) {
            mOwner.prepareToPlay();
            mGallery.savePosition();
            TvApplication.getInstance().createVideoStream(cursor,clipCursor).Open(mOwner,false);
        }        
    }
    /**
     * True while a selection change waits for queueIdle; it keeps a second idle handler from being
     * added.
     */
    protected boolean mChannelChanged;
    protected boolean mProhibitVODLoading = false;
    
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // A negative position blanks the preview instead of queueing work.
        if (position < 0)
            mPreview.BlankScreen();
        else if (!mChannelChanged) {
            mChannelChanged = true;
            Looper.myQueue().addIdleHandler(this);
        }
    }
    
    public void onNothingSelected(AdapterView<?> parent) {        
    }
    
    /**
     * Runs at the first idle moment after a selection change and clears the flag, so later
     * selections queue again.
     */
    @Override
    public boolean queueIdle() {
        if (mChannelChanged) {
            mChannelChanged = false;
            Cursor cursor = mChannelsAdapter.getCursor();
            int posChannel = mGallery.getSelectedItemPosition();
            if (posChannel >= 0 && cursor.moveToPosition(posChannel)) {
                if (ChannelProvider.isChannelVOD(cursor)) {
                    int id = ChannelProvider.getChannelId(cursor);
                    // With VOD loading prohibited the adapter gets -1 and no URL instead of the
                    // channel's clips.
                    if (!mProhibitVODLoading)
                        mVodAdapter.SelectChannel(mOwner, id, ChannelProvider.getChannelUrl(cursor), null);
                    else
                        mVodAdapter.SelectChannel(mOwner, -1, null, null);
                    mVodSwitcher.setDisplayedChild(1);
                    // The clip list goes back to the top only when a different VOD channel is
                    // chosen.
                    if (lastCahnnelId != id) {
                        mVodList.setSelection(0);
                        lastCahnnelId = id;
                    }
                    PausePreview();
                }
                else {
                    mOwner.onTvChannelSelected(cursor);
                    mVodSwitcher.setDisplayedChild(0);
                    // The clip adapter is given channel 0 when a TV channel is shown.
                    mVodAdapter.SelectChannel(mOwner, 0, null, null);                    
                }
                if (mTitle != null)
                    mTitle.setText(ChannelProvider.getChannelName(cursor));
            }
        }
        // Returning false removes this handler from the queue after one run.
        return false;
    }
}
