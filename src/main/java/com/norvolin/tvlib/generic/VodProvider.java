package com.norvolin.tvlib.generic;

import android.app.Activity;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Xml;

import com.norvolin.tvlib.app.shared.IOHelper;
import com.norvolin.tvlib.utils.FileDownloadUtil;
import com.norvolin.tvlib.utils.PreferenceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Clips of VOD channels, read from their MRSS feeds. A feed is fetched on the download executor
 * at each query; its URL is also its ETag key, so an unchanged feed is not parsed again. Until a
 * feed has arrived its cursors are empty; its arrival notifies CLIPS_URI and a requery shows the
 * clips.
 */
public class VodProvider {

	private static final String[] CURSOR = new String[] { "title", "desc", "logo", "url", "urllo", "guid", "time", "bitrate", "bitratelo", "duration", BaseColumns._ID };
	private static final int CURSOR_COLUMN_TITLE = 0;
	private static final int CURSOR_COLUMN_DESC = 1;
	private static final int CURSOR_COLUMN_LOGO = 2;
	private static final int CURSOR_COLUMN_URL = 3;
	private static final int CURSOR_COLUMN_URLLO = 4;
	private static final int CURSOR_COLUMN_GUID = 5;
	private static final int CURSOR_COLUMN_TIME = 6;
	private static final int CURSOR_COLUMN_BITRATE = 7;
	private static final int CURSOR_COLUMN_BITRATE_LOW = 8;
	private static final int CURSOR_COLUMN_DURATION = 9;
	private static final int CURSOR_COLUMN_ROWID = 10;

	private static final Object[][] NO_CLIPS = new Object[0][];

	/**
	 * The feed URL goes in the selection and the clip filter (":" + guid, or null for all clips)
	 * in the sort order.
	 */
	public static Cursor managedQuery(Activity context, int idChannel, String mrssUrl, String clip) {
		return context.managedQuery(Uri.withAppendedPath(TvProvider2.CLIPS_URI, Integer.toString(idChannel)), null, mrssUrl, null, clip);
	}

	public static String getClipTitle(Cursor c) { return c.getString(CURSOR_COLUMN_TITLE); }
	public static String getClipDesc(Cursor c) { return c.getString(CURSOR_COLUMN_DESC); }
	public static String getClipLogo(Cursor c) { return c.getString(CURSOR_COLUMN_LOGO); }
	public static String getClipUrl(Cursor c) { return c.getString(CURSOR_COLUMN_URL); }
	public static String getClipUrlLo(Cursor c) { return c.getString(CURSOR_COLUMN_URLLO); }
	public static String getClipGuid(Cursor c) { return c.getString(CURSOR_COLUMN_GUID); }
	/**
	 * Publication time in ms, 0 when the item has no readable pubDate.
	 */
	public static long getClipTime(Cursor c) { return c.getLong(CURSOR_COLUMN_TIME); }
	public static int getClipBitrate(Cursor c) { return c.getInt(CURSOR_COLUMN_BITRATE); }
	public static int getClipBitrateLo(Cursor c) { return c.getInt(CURSOR_COLUMN_BITRATE_LOW); }
	/**
	 * Duration in seconds, 0 when the feed gives none.
	 */
	public static int getClipDuration(Cursor c) { return c.getInt(CURSOR_COLUMN_DURATION); }

	/**
	 * "MM:SS" or "H:MM:SS"; empty when the duration is unknown.
	 */
	public static String formatClipDuration(Cursor c) {
		final int duration = getClipDuration(c);
		return duration > 0 ? DateUtils.formatElapsedTime(duration) : "";
	}

	private final Context mContext;
	private final ExecutorService mDownloadService;
	private final HashMap<String, Feed> mFeeds = new HashMap<String, Feed>();

	VodProvider(Context context, ExecutorService DownloadService) {
		mContext = context;
		mDownloadService = DownloadService;
	}

	synchronized Cursor queryClipList(int idChannel, Uri uri, String selection, String sortOrder) {
		if (TextUtils.isEmpty(selection))
			return null;
		Feed feed = mFeeds.get(selection);
		if (feed == null)
			mFeeds.put(selection, feed = new Feed(selection));
		// One fetch per feed at a time; a query during a fetch waits for its notification.
		if (feed.mLoading.compareAndSet(false, true))
			mDownloadService.submit(feed);
		return new ClipCursor(feed, sortOrder);
	}

	private class Feed implements Runnable {
		final String mUrl;
		final AtomicBoolean mLoading = new AtomicBoolean();
		/**
		 * Rows in CURSOR's column order; null until the feed has been parsed.
		 */
		volatile Object[][] mClips;

		Feed(String url) {
			mUrl = url;
		}

		public void run() {
			InputStream is = null;
			try {
				// With no clips in memory (first fetch in this process) the stored ETag is dropped,
				// so a 304 cannot leave the feed empty.
				if (mClips == null)
					PreferenceUtil.setETag(mUrl, null);
				is = FileDownloadUtil.getStream(mUrl, null, TvApplication.getInstance().getMRSSParams(), mUrl);
				// null: not modified, the clips in memory stay.
				if (is != null) {
					final MrssParser parser = new MrssParser();
					Xml.parse(is, Xml.Encoding.UTF_8, parser);
					mClips = parser.mClips.toArray(new Object[parser.mClips.size()][]);
					mContext.getContentResolver().notifyChange(TvProvider2.CLIPS_URI, null);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// A feed that failed to parse is fetched in full next time.
				PreferenceUtil.setETag(mUrl, null);
			}
			finally {
				IOHelper.closeSilent(is);
				mLoading.set(false);
			}
		}
	}

	/**
	 * RSS 2.0 items with Media RSS elements. Of an item's media:content elements the highest
	 * bitrate gives url and bitrate, the lowest of the others urllo and bitratelo.
	 */
	private static class MrssParser extends DefaultHandler {
		final ArrayList<Object[]> mClips = new ArrayList<Object[]>();
		private Object[] mClip;
		private final StringBuilder mElementText = new StringBuilder(250);

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			mElementText.setLength(0);
			if (localName.equalsIgnoreCase("item")) {
				mClip = new Object[CURSOR.length];
				mClip[CURSOR_COLUMN_ROWID] = mClips.size();
			}
			else if (mClip != null) {
				if (localName.equalsIgnoreCase("content")) {
					final String url = attributes.getValue("url");
					if (TextUtils.isEmpty(url))
						return;
					final int bitrate = parseInt(attributes.getValue("bitrate"));
					if (mClip[CURSOR_COLUMN_DURATION] == null)
						mClip[CURSOR_COLUMN_DURATION] = parseInt(attributes.getValue("duration"));
					if (mClip[CURSOR_COLUMN_URL] == null) {
						mClip[CURSOR_COLUMN_URL] = url;
						mClip[CURSOR_COLUMN_BITRATE] = bitrate;
					}
					else if (bitrate > (Integer)mClip[CURSOR_COLUMN_BITRATE]) {
						// The previous highest becomes the low one if there is none yet.
						if (mClip[CURSOR_COLUMN_URLLO] == null) {
							mClip[CURSOR_COLUMN_URLLO] = mClip[CURSOR_COLUMN_URL];
							mClip[CURSOR_COLUMN_BITRATE_LOW] = mClip[CURSOR_COLUMN_BITRATE];
						}
						mClip[CURSOR_COLUMN_URL] = url;
						mClip[CURSOR_COLUMN_BITRATE] = bitrate;
					}
					else if (mClip[CURSOR_COLUMN_URLLO] == null || bitrate < (Integer)mClip[CURSOR_COLUMN_BITRATE_LOW]) {
						mClip[CURSOR_COLUMN_URLLO] = url;
						mClip[CURSOR_COLUMN_BITRATE_LOW] = bitrate;
					}
				}
				else if (localName.equalsIgnoreCase("thumbnail") && mClip[CURSOR_COLUMN_LOGO] == null)
					mClip[CURSOR_COLUMN_LOGO] = attributes.getValue("url");
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			mElementText.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (mClip != null) {
				if (localName.equalsIgnoreCase("item")) {
					mClips.add(mClip);
					mClip = null;
				}
				// Only the plain RSS elements; media:title and the like are left out.
				else if (TextUtils.isEmpty(uri)) {
					final String text = mElementText.toString().trim();
					if (localName.equalsIgnoreCase("title"))
						mClip[CURSOR_COLUMN_TITLE] = text;
					else if (localName.equalsIgnoreCase("description"))
						mClip[CURSOR_COLUMN_DESC] = text;
					else if (localName.equalsIgnoreCase("guid"))
						mClip[CURSOR_COLUMN_GUID] = text;
					else if (localName.equalsIgnoreCase("pubDate")) {
						try {
							mClip[CURSOR_COLUMN_TIME] = org.apache.http.impl.cookie.DateUtils.parseDate(text).getTime();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			mElementText.setLength(0);
		}

		private static int parseInt(String value) {
			try {
				return value == null ? 0 : (int)Double.parseDouble(value);
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	private class ClipCursor extends AbstractCursor {
		private final Feed mFeed;
		private final String mGuid;
		private Object[][] mRows;

		ClipCursor(Feed feed, String filter) {
			mFeed = feed;
			// ":" + guid keeps that clip only; anything else keeps all.
			mGuid = filter != null && filter.startsWith(":") ? filter.substring(1) : null;
			setNotificationUri(mContext.getContentResolver(), TvProvider2.CLIPS_URI);
			Reload();
		}

		private void Reload() {
			final Object[][] clips = mFeed.mClips;
			if (clips == null)
				mRows = NO_CLIPS;
			else if (mGuid == null)
				mRows = clips;
			else {
				final ArrayList<Object[]> rows = new ArrayList<Object[]>(1);
				for (Object[] clip : clips)
					if (mGuid.equals(clip[CURSOR_COLUMN_GUID]))
						rows.add(clip);
				mRows = rows.toArray(new Object[rows.size()][]);
			}
		}

		@Override
		public boolean requery() {
			Reload();
			return super.requery();
		}

		@Override
		public int getCount() { return mRows.length; }
		@Override
		public String[] getColumnNames() { return CURSOR; }
		@Override
		public String getString(int column) {
			final Object value = mRows[mPos][column];
			return value == null ? null : value.toString();
		}
		@Override
		public long getLong(int column) {
			final Object value = mRows[mPos][column];
			return value instanceof Number ? ((Number)value).longValue() : 0;
		}
		@Override
		public int getInt(int column) { return (int)getLong(column); }
		@Override
		public short getShort(int column) { return (short)getLong(column); }
		@Override
		public float getFloat(int column) { return getLong(column); }
		@Override
		public double getDouble(int column) { return getLong(column); }
		@Override
		public boolean isNull(int column) { return mRows[mPos][column] == null; }
	}
}
