/*
 * Shows the rows of a clip query cursor as list items, building each row's texts on first display
 * and caching them by position until the cursor changes. Each row's logo comes from an ImageLoader
 * shared by all rows with the same logo URL. The loader downloads the image into a cache file on
 * the background executor, then decodes it on the main thread when that thread's queue is idle,
 * and sets it on every ImageView registered meanwhile. Rows register their logo view on bind and
 * unregister it when the row is recycled, and switching channel cancels and drops every loader.
 */
package com.norvolin.tvlib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.generic.VodProvider;
import com.norvolin.tvlib.utils.FileDownloadUtil;
import com.norvolin.tvlib.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ClipListAdapter extends CursorAdapter implements View.OnClickListener {

	private final LayoutInflater mInflater;
	private final int mcxLogo;
	private final int mcyLogo;
	private final int mLayout;
	private final View mWaitIndicator;
	
	/**
	 * One slot per cursor row, filled on first getView and reset by Update; null when the cursor
	 * is missing or empty.
	 */
	private VisualClipInfo[] mClipInfo;
	/**
	 * Loaders keyed by logo URL (null is a valid key), so a logo shown on many rows is downloaded
	 * once.
	 */
	private final HashMap<String, ImageLoader> mLogoCache = new HashMap<String, ImageLoader>();
	private final Drawable mDefaultLogo;
	/**
	 * A loader's run is posted here to come back to the main thread after a download.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private String mLastMrssUrl;
	private Context context;
	
	public interface OnItemInfoClickListener {
		public void onItemInfoClick(int position);
	}
	private OnItemInfoClickListener mInfoClickListener;
	
	public void setOnItemInfoClickListener(OnItemInfoClickListener l) {
		mInfoClickListener = l;
	}
	
	/**
	 * cxLogo and cyLogo are the pixel size each decoded logo is scaled to; defLogo is shown until
	 * a logo is ready.
	 */
	public ClipListAdapter(Activity context, View WaitIndicator, int layout, int defLogo, int cxLogo, int cyLogo) {
		super(context, null);
		this.context = context;
		mWaitIndicator = WaitIndicator;
		mLayout = layout;
		mcxLogo = cxLogo;
		mcyLogo = cyLogo;
		mInflater = context.getLayoutInflater();
		mDefaultLogo = context.getResources().getDrawable(defLogo);
	}    
	
	/**
	 * Requeries only when the MRSS URL changes or a specific clip is asked for, so re-selecting
	 * the same URL with a null clip keeps the cursor and its logos. A null URL detaches and closes
	 * the cursor, leaving the list empty.
	 */
	public void SelectChannel(Activity context, int idChannel, String MrssUrl, String Clip) {
		if (!TextUtils.equals(mLastMrssUrl, MrssUrl) || Clip != null) {
			mLastMrssUrl = MrssUrl;
			for (ImageLoader ldr : mLogoCache.values())
				ldr.Cancel();
			mLogoCache.clear();
			if (mLastMrssUrl == null) {
				Cursor cursor = getCursor();
				if (cursor != null) {
					changeCursor(null);
					context.stopManagingCursor(cursor);
					cursor.close();
				}
			} else {
				// changeCursor closes the old cursor, so the activity must stop managing it first.
				context.stopManagingCursor(getCursor());
				changeCursor(VodProvider.managedQuery(context, idChannel, MrssUrl, Clip));
			}
		}
	}
	
	/**
	 * getView below inflates and binds rows itself without calling these two methods.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			holder = new ViewHolder(convertView);
			if (holder.detailsButton != null)
				holder.detailsButton.setOnClickListener(this);
			convertView.setTag(holder);
		} else {  
			holder = (ViewHolder)convertView.getTag();
		}
		// A position with no slot returns the row unbound, still showing its previous contents.
		if (mClipInfo != null && position < mClipInfo.length) {
			if (mClipInfo[position] == null) {
				Cursor cursor = getCursor();
				if (cursor == null)
					return convertView;
				if (!cursor.moveToPosition(position))
					return convertView;
				mClipInfo[position] = new VisualClipInfo(this, cursor, context);
			}
			holder.Bind(mClipInfo[position]);
		}
		return convertView;
	}
	
	public void onClick(View v) {
		if (mInfoClickListener != null) {
			try {
				// The tag is the VisualClipInfo that Bind put on the details button; any failure
				// here, such as a missing tag, is swallowed and the click does nothing.
				VisualClipInfo any = (VisualClipInfo)v.getTag();
				mInfoClickListener.onItemInfoClick(any.mPosition);
			} catch (Throwable t) {	}
		}
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		Update();
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		Update();
	}
	
	/**
	 * Drops every cached row so they are rebuilt from the new data. A null cursor hides the wait
	 * indicator, an empty one shows it and any rows hide it, so a query returning 0 rows leaves it
	 * visible.
	 */
	protected void Update() {
		Cursor cursor = getCursor();
		int ctRecord = cursor == null ? 0 : cursor.getCount();
		mClipInfo = ctRecord > 0 ? new VisualClipInfo[ctRecord] : null;
        if (mWaitIndicator != null)
        	mWaitIndicator.setVisibility(cursor == null||ctRecord>0 ? View.GONE : View.VISIBLE);
	}
	
	private static class VisualClipInfo {
		private final String mTitleText;
		private final String mDescriptionText;
		private final String mDateText;
		private final String mDurationText;
		private final int mPosition;
		private ImageLoader mLogoLoader;
		
		VisualClipInfo(ClipListAdapter Owner, Cursor cursor, Context context) {
			mTitleText = VodProvider.getClipTitle(cursor);
			mDescriptionText = VodProvider.getClipDesc(cursor);
			long time = VodProvider.getClipTime(cursor);
			// A time of zero or below gives an empty date instead of a formatted epoch.
			mDateText = time <= 0 ? "" : DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
			mDurationText = VodProvider.formatClipDuration(cursor);
			mPosition = cursor.getPosition();
			String URL = VodProvider.getClipLogo(cursor);
			mLogoLoader = Owner.mLogoCache.get(URL);
			if (mLogoLoader == null) {
				mLogoLoader = Owner. new ImageLoader(URL);
				Owner.mLogoCache.put(URL, mLogoLoader);
			}
		}
	}
	
	private static class ViewHolder {
		private final TextView mTitle;
		private final TextView mSummary;
		private final TextView mDate;
		private final TextView mDuration;
		private final ImageView mLogo;
		private final View detailsButton;
		private ImageLoader mLogoLoader;
		
		ViewHolder(View parent) {
			mTitle = (TextView)parent.findViewById(android.R.id.title);
			mSummary = (TextView)parent.findViewById(R.id.vod_description);
			mDate = (TextView)parent.findViewById(R.id.vod_time);
			mDuration = (TextView)parent.findViewById(R.id.vod_duration);
			mLogo = (ImageView)parent.findViewById(R.id.vod_logo);
			detailsButton = parent.findViewById(R.id.vod_details_button);
		}
		
		void Bind(VisualClipInfo Data) {
			mTitle.setText(Data.mTitleText);
			if (mSummary != null)
				mSummary.setText(Data.mDescriptionText);
			if (mDate != null) mDate.setText(Data.mDateText);
			if (mDuration != null) mDuration.setText(Data.mDurationText);
			if (detailsButton != null) 
				detailsButton.setTag(Data);
			// A recycled row still listens to its previous clip's loader; detaching it keeps that
			// loader from overwriting the new logo and cancels it if no other view waits.
			if (mLogoLoader != null)
				mLogoLoader.RemoveViev(mLogo);
			// Kept only while the loader will still deliver a picture; false means the view
			// already has its final drawable or the default.
			mLogoLoader = Data.mLogoLoader.AddView(mLogo) ? Data.mLogoLoader : null;
		}
	}
	
	/**
	 * mImageReady means the download has finished, even if it wrote no file; mListeners holds
	 * views waiting for the decoded image and becomes null once it has been delivered, after which
	 * views get mDrawable directly.
	 */
	private class ImageLoader implements Runnable, MessageQueue.IdleHandler {
		private final String mDownloadURL;
		private final File mImageFile;
		private boolean mImageReady;
		private Future<?> mLoadingTask;
		private BitmapDrawable mDrawable;
		private HashSet<ImageView> mListeners;
		
		
		
		ImageLoader(String URL) {
			mDownloadURL = URL;
			// A null URL leaves mListeners null, so AddView shows the default logo and returns
			// false.
			if (URL == null) {
				mImageFile = null;
			} else {
				mImageFile = FileUtil.makeCacheFile( context, URL);
				mListeners = new HashSet<ImageView>(1);
				// An existing cache file skips the download; decoding waits until the first view
				// is added.
				if (mImageFile.exists()) {
					mImageReady = true;
				} else {
					mLoadingTask = TvApplication.getBackgroundExecutor().submit(this);
				}
			}
		}
		
		/**
		 * Runs first on the background executor to fetch the file, then again via mMainHandler on
		 * the main thread, where mImageReady is true and it only queues the idle decode on the
		 * main queue.
		 */
		public void run() {
			try {
				if (mImageReady) {
					Looper.myQueue().addIdleHandler(this);
				} else {
					HttpGet request = new HttpGet(mDownloadURL);
					HttpResponse response = FileDownloadUtil.getHttpClient().execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				        HttpEntity ent = response.getEntity();
				        OutputStream out = new FileOutputStream(mImageFile);
						try {
							ent.writeTo(out);
						} catch (Exception e) {
							// A partial file would be taken for a cached logo by the next loader.
							out.close();
							mImageFile.delete();
							throw e;
						}
						out.close();
						ent.consumeContent();
					}
					// Also set when the status is not OK; no file is then written, decoding yields
					// null and views keep the default logo. AddView takes the same lock, so a view
					// added meanwhile is either seen here or sees mImageReady.
					synchronized (this) {
						mImageReady = true;
						mLoadingTask = null;
						if (!mListeners.isEmpty())
							mMainHandler.post(this);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Decoding while the main queue is idle keeps it from delaying pending UI work. A bitmap
		 * that is not exactly mcxLogo by mcyLogo is scaled to that size and the source recycled.
		 * Returning false removes this handler after one run.
		 */
		public boolean queueIdle() {
			Bitmap src = BitmapFactory.decodeFile(mImageFile.getPath());
			if (src != null) {
				if (src.getWidth() == mcxLogo && src.getHeight() == mcyLogo) {
					mDrawable = new BitmapDrawable(TvApplication.getInstance().getResources(), src);
				} else {
					mDrawable = new BitmapDrawable(TvApplication.getInstance().getResources(), 
							Bitmap.createScaledBitmap(src, mcxLogo, mcyLogo, true));
					src.recycle();
				}
				if (mListeners == null)
					return false;
				for (ImageView view : mListeners)
					view.setImageDrawable(mDrawable);
			}
			// With the set dropped, later AddView calls show mDrawable and return false.
			mListeners.clear();
			mListeners = null;
			return false;
		}

		/**
		 * Shows the best drawable at once, then schedules what is still needed: the idle decode
		 * for the first view once the file is ready, or a new download if an earlier task was
		 * cancelled.
		 */
		synchronized boolean AddView(ImageView view) {
			view.setImageDrawable(mDrawable == null ? mDefaultLogo : mDrawable);
			if (mListeners == null)
				return false; //Уже невозможно
			if (mImageReady) {
				if (mListeners.isEmpty()) {
					Looper.myQueue().addIdleHandler(this);
				}
			} else if (mLoadingTask == null) {
				mLoadingTask = TvApplication.getBackgroundExecutor().submit(this);
			}
			mListeners.add(view);
			return true;
		}
		
		void Cancel() {
			if (mLoadingTask != null) {
				// false lets a download already in progress finish; it only stops a task that has
				// not started.
				mLoadingTask.cancel(false);
				mLoadingTask = null;
			}
			// Removes from the calling thread's queue, so it reaches the handler added to the main
			// queue only when called on the main thread.
			Looper.myQueue().removeIdleHandler(this);
		}

		synchronized void RemoveViev(ImageView view) {
			if (mListeners != null) {
				mListeners.remove(view);
				// The last waiting view leaving cancels the pending work; a later AddView
				// resubmits the download if needed.
				if (mListeners.isEmpty())
					Cancel();
			}
		}
		
	}
}
