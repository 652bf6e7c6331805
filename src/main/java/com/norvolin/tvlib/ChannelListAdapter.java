/*
 * Cursor adapter for the channel list that shows logos from ChannelsLogoCache. The constructor
 * queries channels through ChannelProvider.managedQuery with the inverse of Selected. getView
 * binds each row through a holder kept as the view's tag. The holder is either a logo-only
 * ViewHolder or an ExtViewHolder that also fills in name, description, language and an enabled
 * checkbox.
 */
package com.norvolin.tvlib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.utils.ChannelsLogoCache;

public class ChannelListAdapter extends CursorAdapter {
	private final ChannelsLogoCache mLogoCache;
	private final LayoutInflater mInflater;
	private final int mItemLayout;

	private final boolean mUseDetailedView; 

	private class ViewHolder {
		final ImageView mView;

		ViewHolder(View itemView) {
			mView = (ImageView)itemView.findViewById(R.id.logo);
			// The holder stores itself as the tag, which is how getView recovers it from a reused
			// view.
			itemView.setTag(this);
		}

		void ShowItem(Cursor cursor) {
			mView.setImageDrawable(mLogoCache.getBitmap(ChannelProvider.getChannelId(cursor), ChannelProvider.getChannelLogo(cursor)));
		}
	}

	private class ExtViewHolder extends ViewHolder {

		final TextView nameView;
		final TextView descriptionView;
		final TextView languageView;
		final CheckBox mCheckbox;

		ExtViewHolder(View itemView) {
			super(itemView);

			nameView = (TextView)itemView.findViewById(R.id.name);
			descriptionView = (TextView)itemView.findViewById(R.id.description);
			languageView = (TextView)itemView.findViewById(R.id.language);
			mCheckbox = (CheckBox)itemView.findViewById(R.id.enabled);
		}

		@Override
		void ShowItem(Cursor cursor) {
			super.ShowItem(cursor);

			nameView.setText(ChannelProvider.getChannelName(cursor));
			descriptionView.setText(ChannelProvider.getChannelDesc(cursor));

			String channelLang = ChannelProvider.getChannelLang(cursor);

			// A null or empty language hides the label but keeps its space, since INVISIBLE is
			// used rather than GONE.
			if (TextUtils.isEmpty(channelLang)) {
				languageView.setVisibility(View.INVISIBLE);
			} else {
				languageView.setText(channelLang.toUpperCase());
				languageView.setVisibility(View.VISIBLE);
			}

			mCheckbox.setChecked(ChannelProvider.isChannelEnabled(cursor));
		}
	}

	public ChannelListAdapter(Activity context, ChannelsLogoCache logoCache, int itemLayout, boolean Selected) {
		// Selected is passed twice, so the selected-channel list also uses detailed rows.
		this(context, logoCache, itemLayout, Selected, Selected);
	}

	public ChannelListAdapter(Activity context, ChannelsLogoCache logoCache, int itemLayout, boolean Selected, boolean useDetailedView) {
		// The query gets the inverse of Selected.
		super(context, ChannelProvider.managedQuery(context, !Selected));
		mLogoCache = logoCache;
		mInflater = context.getLayoutInflater();
		mItemLayout = itemLayout;
		mUseDetailedView = useDetailedView;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// stub
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		// The return value of moveToPosition is not checked, so position has to be within the
		// cursor's rows.
		cursor.moveToPosition(position);

		ViewHolder holder;
		if (convertView == null) {
			// getUnusedView returns null in every case, so a missing convertView always leads to a
			// new inflated row.
			if ((convertView = getUnusedView()) == null) {
				convertView = mInflater.inflate(mItemLayout, parent, false);
				holder = createViewHolder(convertView);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
		} else {
			// mUseDetailedView is fixed per adapter, so a reused row's tag holds the same holder
			// type that this adapter creates.
			holder = (ViewHolder)convertView.getTag();			
		}

		holder.ShowItem(cursor);

		return convertView;
	}

	private View getUnusedView() {
//TODO Return from inactive views
		return null;
	}

	private ViewHolder createViewHolder(View itemView) {
		return mUseDetailedView ? new ExtViewHolder(itemView) : new ViewHolder(itemView);
	}	
}
