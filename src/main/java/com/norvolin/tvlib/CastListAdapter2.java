/*
 * Cursor adapter that lists the casts of one channel from a start time and builds row data lazily.
 * LoadCasts swaps in a new managed query only when the channel or time changes. Every cursor swap
 * or content change runs Update, which resets the mCastInfo cache to the cursor's row count and
 * refreshes the loading progress view. getView reuses rows through a ViewHolder and fills a
 * position's cache entry from the cursor the first time that row is shown. An optional listener is
 * called before and after content changes.
 */
package com.norvolin.tvlib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.norvolin.tvlib.generic.CastProvider;
import com.norvolin.tvlib.generic.Sync2;

public class CastListAdapter2 extends CursorAdapter {
	private final int mItemLayout;
	private final LayoutInflater mInflater;

	private Activity mContext;
	private CastItemInfo[] mCastInfo;
	private int mChannelId;
	private long mTimeFrom;
	private ListUpdateListener mListUpdateListener;

	/**
	 * Pixel width of the time column, chosen once in the constructor from the 24-hour setting and
	 * applied to each row in Show.
	 */
	final int	width;

	private static class CastItemInfo {
		private final String mTime;
		private final String mContent;

		CastItemInfo(Cursor cursor, Context context) {
			// Formatted once, when the row is first cached, so redrawing the row does not read the
			// cursor again.
			mTime = DateUtils.formatDateTime(context, CastProvider.getCastBegin(cursor), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_NO_NOON|DateUtils.FORMAT_NO_MIDNIGHT);	
			mContent = CastProvider.getCast(cursor);
		}
	}

	private class ViewHolder {
		private final TextView mTimeView;
		private final TextView mContentView;

		ViewHolder(View parent) {
			mTimeView = (TextView)parent.findViewById(R.id.time);
			mContentView = (TextView)parent.findViewById(R.id.content);
		}

		void Show(CastItemInfo castItem) {
			mTimeView.setText(castItem.mTime);
			ViewGroup.LayoutParams lp = mTimeView.getLayoutParams();
			// The layout params are reset only when the width differs, so reused rows that already
			// have the right width are not laid out again.
			if (lp.width != width) {
				lp.width = width;
				mTimeView.setLayoutParams(lp);
			}
			mContentView.setText(castItem.mContent);
		}
	}

	public static interface ListUpdateListener {
		void OnBeforeContentChanged();
		void OnAfterContentChanged();
	};

	public CastListAdapter2(Activity context, int layout, ListUpdateListener listUpdateListener) {
		super(context, null);
		mContext = context;
		mItemLayout = layout;
		mInflater = context.getLayoutInflater();
		mListUpdateListener = listUpdateListener;

		boolean is24 = DateFormat.is24HourFormat(context);
		
		if (is24) {
			width = (int) context.getResources().getDimension(R.dimen.cast_time_width_24);
		} else {
			width = (int) context.getResources().getDimension(R.dimen.cast_time_width_am_pm);
		}
	}

	public void LoadCasts(Activity context, int ChannelId, long TimeFrom, boolean skipFirstItem) {
		// A call with the same channel and time does nothing, even if skipFirstItem differs.
		// Because both fields start at 0, a first call with channel 0 and time 0 also loads
		// nothing.
		if ((ChannelId != mChannelId) || (mTimeFrom != TimeFrom)) {
			mChannelId = ChannelId;
			mTimeFrom = TimeFrom;

			Cursor oldCursor = getCursor();
			// The old cursor is taken before the swap so it can be released from the activity's
			// management once the new one is in place; changeCursor also runs Update.
			changeCursor(CastProvider.managedQuery(context, ChannelId, TimeFrom, skipFirstItem));

			if (oldCursor != null) {
				context.stopManagingCursor(oldCursor);
				oldCursor.close();
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// getView is overridden and never calls newView or bindView, so these do no work.
		return null; 
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// stub	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mItemLayout, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);	
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// With no cache (no cursor or no rows), or with a position past its end, the row is
		// returned with whatever it showed before.
		if (mCastInfo != null) {
			if (position < mCastInfo.length) {
				if (mCastInfo[position] == null) {
					Cursor cursor = getCursor();
					if ((cursor != null) && cursor.moveToPosition(position)) {
						mCastInfo[position] = new CastItemInfo(cursor, parent.getContext());
					} else {
						// If the cursor cannot reach the position, the cache entry stays null, so
						// the next getView for that row tries again.
						return convertView;
					}
				}

				holder.Show(mCastInfo[position]);
			}
		}

		return convertView;
	}

	@Override
	protected void onContentChanged() {
		// The listener sees the content change on both sides of the base handling and the cache
		// reset.
		if (mListUpdateListener != null) {
			mListUpdateListener.OnBeforeContentChanged();
		}

		super.onContentChanged();
		Update();	

		if (mListUpdateListener != null) {
			mListUpdateListener.OnAfterContentChanged();
		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		Update();
	}

	protected void Update() {
		int ctRecord = 0;
		Cursor cursor = getCursor();
		if (cursor != null) {
			ctRecord = cursor.getCount();
		}

		// For example, a cursor with 12 rows gives 12 empty slots that getView fills, while 0 rows
		// or no cursor gives null.
		mCastInfo = ctRecord > 0 ? new CastItemInfo[ctRecord] : null;
		updateProgressVisibile();
	}

	private void updateProgressVisibile() {
		View progress = mContext.findViewById(R.id.castLoadingProgress);
		if (progress != null) {
			boolean isVisible = false;
			Cursor cursor = getCursor();

			// The progress view is shown in two cases: when a cursor exists, is empty, and
			// respond(null) returns non-null, or when there is no cursor and the sync state is
			// SYNC.
			if (((cursor != null) && (cursor.getCount() == 0) && (cursor.respond(null) != null)) || ((cursor == null) && (Sync2.State.query(mContext) == Sync2.State.SYNC))) {
				isVisible = true;
			}

			progress.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
