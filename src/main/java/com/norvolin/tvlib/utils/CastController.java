/*
 * Shows one day of a channel's programme schedule in a list and lets the user move between days.
 * dayOffset counts days from today and idCurrentChannel names the channel. Every change to either
 * goes through loadCasts, which loads the adapter, sets the list position and writes the date into
 * the title. Tapping a programme creates a calendar event for it, and the adapter's before/after
 * callbacks keep the scroll position across reloads.
 */
package com.norvolin.tvlib.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolin.tvlib.CastListAdapter2;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.pim.CalendarData;
import com.norvolin.tvlib.app.pim.CalendarHelper;
import com.norvolin.tvlib.generic.CastProvider;
import com.norvolin.tvlib.generic.TvApplication;

import java.util.Date;

public class CastController implements View.OnClickListener, AdapterView.OnItemClickListener, CastListAdapter2.ListUpdateListener {
    private static final int DATE_FORMAT_FLAGS = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE;
    
	private static final String CURRENT_CHANNEL_KEY = "current_channel_key";
	private static final String DAY_OFFSET_KEY = "day_offset";
	
    private int dayOffset;
    private int idCurrentChannel;
    private String nameCurrentChannel;
    
    private final TextView title;
    private final ListView list;
    private CastListAdapter2 mCastAdapter;
    private Activity mContext;
    
    public CastController(Activity activity, View left, View right, TextView title, ListView list) {
        mContext = activity;
        this.title = title;
        this.list = list;
        
        left.setOnClickListener(this);
        right.setOnClickListener(this);
        title.setOnClickListener(this);
        
        mCastAdapter = new CastListAdapter2(activity, R.layout.cast_item_full, this);
        list.setAdapter(mCastAdapter);
        list.setOnItemClickListener(this);
    }
    
    public void onClick(View v) {
        // The previous and next buttons step one day and the title jumps back to today; other
        // views leave the list as it is.
        int id = v.getId();
		if (id == R.id.prevDay)
			dayOffset--;
		else if (id == R.id.nextDay)
			dayOffset++;
		else if (id == R.id.title)
			dayOffset = 0;
		else
			return;
        loadCasts();
    }
    
	private boolean addToCalendar(AdapterView<?> parent, int position) {
        Cursor cursor = ((CursorAdapter)parent.getAdapter()).getCursor();
        // The adapter's cursor row at the clicked position supplies the programme name and its
        // begin and end times in milliseconds; the event title is prefixed with the tv label.
        cursor.moveToPosition(position);
        CalendarData data = new CalendarData(mContext.getString(R.string.tv)+": "+CastProvider.getCast(cursor),null,nameCurrentChannel,new Date(CastProvider.getCastBegin(cursor)),new Date(CastProvider.getCastEnd(cursor)));
        CalendarHelper.createEvent(data,mContext);
        return true;		
	}
    public void onChannelChanged(int channelId, String channelName) {
        // The same channel id does not trigger a reload, but its name is updated, as restore() keeps
        // only the id.
        this.nameCurrentChannel = channelName;
        if (channelId != idCurrentChannel) {
            this.idCurrentChannel = channelId;
            loadCasts();
        }
    }
    
    public void resetDay() {
        dayOffset = 0;
        loadCasts();
    }
    
    private void loadCasts() {
        long time = makeTime(dayOffset);
        mCastAdapter.LoadCasts(mContext, idCurrentChannel, time, true);
        // Only today's list jumps to the programme currently on air; other days start at the top.
        if (dayOffset == 0) {
            Cursor cursor = mCastAdapter.getCursor();
            if (cursor != null) {
                list.setSelection(CastProvider.getCurrentCast(cursor));
            }
        } else
            list.setSelectionAfterHeaderView();

        // The title shows the weekday and date without the year.
        String date = DateUtils.formatDateTime(null, time, DATE_FORMAT_FLAGS);
        title.setText(date);
    }
    
	
	/**
	 * Returns today at the timetable's start hour, moved by dayOffset days, in milliseconds.
	 * normalize carries overflow into the month and year, so day 31 plus 1 becomes the 1st of the
	 * next month.
	 */
	private long makeTime(int dayOffset) {
		Time time = new Time();
        time.setToNow();
		time.hour = TvApplication.getTimetableBegin();
		time.minute = 0;
		time.second = 0;
		time.monthDay += dayOffset;
		return time.normalize(false);
	}
    
    // State saving
    
	public void save(Bundle outState) {
		outState.putInt(DAY_OFFSET_KEY, dayOffset);
		outState.putInt(CURRENT_CHANNEL_KEY, idCurrentChannel);
	}

	/**
	 * Reloads right away with the saved day and channel.
	 */
	public void restore(Bundle savedState) {
		dayOffset = savedState.getInt(DAY_OFFSET_KEY);
		idCurrentChannel = savedState.getInt(CURRENT_CHANNEL_KEY);
		loadCasts();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		addToCalendar(parent, position);		
	}
	
    private long rememberedListItemId = 0;
    
    @Override
    public void OnBeforeContentChanged() {
        // Remembers the id of the first visible row so the same programme can be found again after
        // the data changes.
        rememberedListItemId = list.getItemIdAtPosition(list.getFirstVisiblePosition());
    }
    
    @Override
    public void OnAfterContentChanged() {
        // An id of 0 means nothing was remembered. Otherwise the list is searched from the top for
        // the same row id, and the memory is cleared either way.
        if (rememberedListItemId > 0) {
            for (int i = 0;i < list.getCount();i++)
                if (list.getItemIdAtPosition(i) == rememberedListItemId) {
                    list.setSelection(i);
                    break;
                }
            rememberedListItemId = 0;
        }
    }
}
