/*
 * Serves banner ads: it downloads an XML ad list, caches banner images, picks a banner for a
 * channel, and reports shows and clicks through beacon URLs. A scheduled executor runs the
 * instance. The first run, and the run after each Reload, posts device and profile data, parses
 * the reply with AdParser into AdInfo entries with their Action lists, sorts them, and restores
 * per-ad show counts and ETags from a parcel file; every run then refreshes the banners and
 * reschedules itself. The instance query methods answer with MatrixCursor rows whose ids hold the
 * ad index above the low eight bits and the action position in the low byte, which signalAction
 * decodes. AdAction turns an action row into a link, browser or channel switch and then signals
 * it.
 */
package com.norvolin.tvlib.generic;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.RegistrationPreferencesActivity;
import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.app.activity.WebViewActivity;
import com.norvolin.tvlib.app.shared.IOHelper;
import com.norvolin.tvlib.utils.FileDownloadUtil;
import com.norvolin.tvlib.utils.FileUtil;
import com.norvolin.tvlib.utils.ParcelUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdProvider implements Runnable {
	/**
	 * Placeholders replaced in beacon URLs, also used as ContentValues keys that carry channel and
	 * duration from the static signalAction to the instance one.
	 */
	private static final String KEY_CHANNEL = "__CHANNEL__";
	private static final String KEY_DURATION = "__DURATION__";
	private static final String KEY_URL = "url";
	private static final String KEY_TYPE = "type";
	/**
	 * Column layouts of the banner and action cursors; the CURSOR_COLUMN_ indexes below point into
	 * them.
	 */
	private static final String[] CURSOR = new String[] { BaseColumns._ID, KEY_URL };
	private static final String[] CURSOR_ACTION = new String[] { BaseColumns._ID, KEY_URL, KEY_TYPE };

	private static final int CURSOR_COLUMN_ROWID = 0;
	private static final int CURSOR_COLUMN_URL = 1;
	private static final int CURSOR_COLUMN_TYPE = 2;

	/**
	 * The values also index AdAction.mTitleId, so a new type needs an entry there too.
	 */
	private static final int ACTION_TYPE_LINK = 1;
	private static final int ACTION_TYPE_EMAIL = 2;
	private static final int ACTION_TYPE_CALL = 3;
	private static final int ACTION_TYPE_SWITCH = 4;
	private static final int ACTION_TYPE_EXT_LINK = 5;

	private static final String STAT_FILE_NAME = "adstat";
	/**
	 * First int of the statistics parcel; LoadStatistics ignores a file that starts with any other
	 * value.
	 */
	private static final int STAT_FILE_SIGN = 0x11101350;

	static public void Reload(Context ctx) {
		//noinspection ConstantConditions
		ctx.getContentResolver().delete(Uri.withAppendedPath(TvProvider2.AD_ACTIONS_URI, "0"), null, null);
	}

	static public Cursor queryBanner(Context ctx, int ChannelId) {
		return ctx.getContentResolver().query(Uri.withAppendedPath(TvProvider2.BANNER_URI, Integer.toString(ChannelId)), null, null, null, null);
	}

	static public Cursor queryActions(Context ctx, int BannerId) {
		return ctx.getContentResolver().query(Uri.withAppendedPath(TvProvider2.AD_ACTIONS_URI, Integer.toString(BannerId)), null, null, null, null);
	}

	/**
	 * idAction is a row id from queryBanner or queryActions; channel and duration travel under the
	 * placeholder keys.
	 */
	static public void signalAction(Context ctx, int idAction, int idChannel, int Duration) {
		final ContentValues val = new ContentValues(2);
		val.put(KEY_CHANNEL, idChannel);
		val.put(KEY_DURATION, Duration);
		//noinspection ConstantConditions
		ctx.getContentResolver().update(Uri.withAppendedPath(TvProvider2.AD_ACTIONS_URI, Integer.toString(idAction)), val, null, null);
	}

	static public int getRowId(Cursor c) {
		return c.getInt(CURSOR_COLUMN_ROWID);
	}

	static public String getUrl(Cursor c) {
		return c.getString(CURSOR_COLUMN_URL);
	}

	private final Context mContext;
	private final ScheduledExecutorService mDownloadService;
	/**
	 * Sorted ad list that run replaces as a whole; null until the first non-empty download, and
	 * while it is null queryBanner returns null.
	 */
	private ArrayList<AdInfo> mAdvertisement;

	private final Random mRndSelector = new Random();
	/**
	 * Starts true so the first run downloads the list; it stays true after an empty download, so
	 * the 60 s retry downloads again.
	 */
	private boolean mReloadRequested = true;

	AdProvider(Context context, ScheduledExecutorService DownloadService) {
		mContext = context;
		mDownloadService = DownloadService;
	}

	/**
	 * Does nothing while ads are turned off; otherwise the submitted run downloads the list again.
	 */
	void Reload() {
		if (TvApplication.isShowAds()) {
			mReloadRequested = true;
			mDownloadService.submit(this);
		}
	}

	Cursor queryBanner(int idChannel) {
		MatrixCursor cursor;
		if (mAdvertisement == null)
			cursor = null;
		else {
			final int ctAdv = mAdvertisement.size();
			if (ctAdv > 0) {
				cursor = null;
				final long time = System.currentTimeMillis();

				final AdInfo[] Suitable = new AdInfo[ctAdv];
				final int[] idxSuitable = new int[ctAdv];
				int nextSuitable = 0;
				int maxPriority = 0;
				int Weight = 0;
				for (int i = 0; i < ctAdv; ++i) {
					final AdInfo ad = mAdvertisement.get(i);
					if (ad.isSuitable(time, idChannel)) {
						// The list is sorted by descending priority, so the first suitable ad sets
						// the top priority and the first suitable ad below it ends the scan; only
						// top-priority ads compete.
						if (nextSuitable <= 0)
							maxPriority = ad.mPriority;
						else if (ad.mPriority < maxPriority)
							break;

						Weight += ad.mWeight;

						Suitable[nextSuitable] = ad;
						idxSuitable[nextSuitable] = i;
						++nextSuitable;

						Log.i("queryBanner", ad.mBannerUrl);
					}
				}

				// Weighted pick: with weights 3 and 1, nextInt(4) gives 0 to 3; 0, 1 and 2 drop
				// below zero at the first ad, and 3 reaches 0 there and -1 at the second. If the
				// picked banner has no file, Weight stays negative, so the next suitable ad is
				// tried instead.
				if (Weight > 0) {
					Weight = mRndSelector.nextInt(Weight);
					for (int i = 0; i < nextSuitable; ++i) {
						Weight -= Suitable[i].mWeight;
						if (Weight < 0) {
							// The row id is the ad's list index shifted left eight bits, leaving
							// the low byte for action numbers; index 3 gives 768.
							final String imageUrl = Suitable[i].getBannerFilePath(mContext);
							if (imageUrl != null) {
								(cursor = new MatrixCursor(CURSOR, 1)).addRow(new Object[] { ((long)idxSuitable[i]) << 8, imageUrl });
								return cursor;
							}
						}
					}
				}
			}
			else
				cursor = null;
		}
		return cursor;
	}

	/**
	 * Each action's id is the banner id plus its 1-based position, e.g. 769 and 770 for the two
	 * actions of ad 3. The id counts up for skipped actions too, so it matches the list position
	 * signalAction reads. CALL actions are left out, and EMAIL actions appear only when a valid
	 * email is registered.
	 */
	Cursor queryActions(int idAd) {
		try {
			final ArrayList<Action> actions = mAdvertisement.get(idAd >> 8).mActions;
			final int ctActions = actions.size();
			if (ctActions > 0) {
				final MatrixCursor cursor = new MatrixCursor(CURSOR_ACTION, ctActions);
				for (Action actionInfo : actions) {
					++idAd;
					if (actionInfo.mType != ACTION_TYPE_CALL && (actionInfo.mType != ACTION_TYPE_EMAIL || RegistrationPreferencesActivity.isEmailValid(mContext)))
						cursor.addRow(new Object[] { (long)idAd, actionInfo.mUrl, (int)actionInfo.mType });
				}
				return cursor;
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The upper bits pick the ad. A low byte of 0 means the banner was shown, and 1 to 255 picks
	 * mActions[n-1]. An EMAIL action also gets a GET of its url on this thread before its beacons
	 * are queued.
	 */
	void signalAction(final int idAction, final ContentValues val) {
		try {
			final int idChannel = val.getAsInteger(KEY_CHANNEL);
			final int Duration = val.getAsInteger(KEY_DURATION);
			final AdInfo ad = mAdvertisement.get(idAction >> 8);
			final HttpClient httpClient = FileDownloadUtil.getHttpClient();

			final int i = idAction & 0xff;
			if (i != 0) {
				final Action actionInfo = ad.mActions.get(i - 1);
				if (actionInfo.mType == ACTION_TYPE_EMAIL)
					httpClient.execute(new HttpGet(actionInfo.mUrl));
				actionInfo.Signal(mDownloadService, httpClient, idChannel, Duration);
			}
			else {
				ad.Signal(mDownloadService, httpClient, idChannel, Duration);
				// LoadStatistics and SaveStatistics are synchronized on this too, so the increment
				// that isSuitable checks against the show limit does not interleave with them.
				synchronized (this) {
					++ad.mCtShow;
					SaveStatistics();
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void run() {
		final HttpClient httpClient = FileDownloadUtil.getHttpClient();
		if (mReloadRequested) {
			final AdParser adParser = new AdParser();
			adParser.downloadXml(mContext, httpClient);
			// An empty result, from a failed request or a list with no named ads, keeps the old
			// list and retries in 60 s.
			if (adParser.mAdvertisement.size() <= 0) {
				mDownloadService.schedule(this, 60, TimeUnit.SECONDS);
				return;
			}

			mReloadRequested = false;
			adParser.mAdvertisement.trimToSize();
			// compareTo puts higher priority first, which the early break in queryBanner relies
			// on.
			Collections.sort(adParser.mAdvertisement);
			mAdvertisement = adParser.mAdvertisement;
			// Show counts and ETags are matched by ad name, so they carry over to the new list.
			LoadStatistics();
		}
		boolean StatChanged = false;
		// downloadBanner returns true only after a fresh 200 download, when the ETag may have
		// changed and needs saving.
		for (AdInfo ad : mAdvertisement)
			StatChanged |= ad.downloadBanner(mContext, httpClient);
		if (StatChanged)
			SaveStatistics();
		mDownloadService.schedule(this, 300, TimeUnit.SECONDS);
	}

	@SuppressWarnings({ "ConstantConditions" })
	private synchronized void LoadStatistics() {
		// The layout is the one SaveStatistics writes: signature, show counts, then name/ETag
		// pairs. Pair k sits at string indices 2k and 2k+1 and its count at k, hence i >> 1. Ads
		// not in the file keep their parsed values, and a bad or short file is only logged.
		final Parcel parcel = ParcelUtil.Load(FileUtil.makeFile(mContext, STAT_FILE_NAME), 4096);
		try {
			if (parcel.readInt() == STAT_FILE_SIGN) {
				final int[] parcelCtShow = parcel.createIntArray();
				final String[] parcelStr = parcel.createStringArray();
				final int ctParcelStr = parcelStr.length;
				for (AdInfo ad : mAdvertisement) {
					for (int i = 0; i < ctParcelStr; i += 2)
						if (ad.mName.equals(parcelStr[i])) {
							ad.mBannerETag = parcelStr[i + 1];
							ad.mCtShow = parcelCtShow[i >> 1];
							break;
						}
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		parcel.recycle();
	}

	@SuppressWarnings("ConstantConditions")
	private synchronized void SaveStatistics() {
		final int ctAd = mAdvertisement.size();
		final String[] adStr = new String[ctAd << 1];
		final int[] ctShow = new int[ctAd];

		// j starts at -1 because of the pre-increments; ad i writes its name to 2i and its ETag to
		// 2i+1.
		int j = -1;
		for (int i = 0; i < ctAd; ++i) {
			final AdInfo ad = mAdvertisement.get(i);
			adStr[++j] = ad.mName;
			adStr[++j] = ad.mBannerETag;
			ctShow[i] = ad.mCtShow;
		}

		final Parcel parcel = Parcel.obtain();
		parcel.writeInt(STAT_FILE_SIGN);
		parcel.writeIntArray(ctShow);
		parcel.writeStringArray(adStr);
		ParcelUtil.Save(parcel, FileUtil.makeFile(mContext, STAT_FILE_NAME));
		parcel.recycle();
	}

	/**
	 * One ad from the XML; as a Beacons list it holds the URLs fired when its banner is shown. A
	 * zero in mShowLimit, mtValidFrom or mtValidTo means no limit.
	 */
	private static class AdInfo extends Beacons implements Comparable<AdInfo> {
		final String mName;

		int mPriority;
		int mWeight;

		long mtValidFrom;
		long mtValidTo;
		int mtShowMin;

		int mShowLimit;
		int mCtShow;

		int[] mAllowedChannels;
		int[] mDisallowedChannels;

		String mBannerUrl;
		String mBannerETag;
		boolean mCachable;
		boolean mCached;

		final ArrayList<Action> mActions = new ArrayList<Action>(1);

		AdInfo(String name) {
			mName = name;
		}

		/**
		 * ReadChannelsSet sorts the channel arrays, which binarySearch needs, and a null array
		 * sets no restriction. Example: allowed {3, 7, 12} admits channel 7 but not 5.
		 */
		private boolean isSuitable(long time, int idChannel) {
			return !TextUtils.isEmpty(mBannerUrl)
					&& (mShowLimit == 0 || mCtShow < mShowLimit)
					&& (mtValidTo == 0 || time <= mtValidTo)
					&& (mtValidFrom == 0 || time >= mtValidFrom)
					&& (mDisallowedChannels == null || Arrays.binarySearch(mDisallowedChannels, idChannel) < 0)
					&& (mAllowedChannels == null || Arrays.binarySearch(mAllowedChannels, idChannel) >= 0);
		}

		/**
		 * When no cached file exists yet, this downloads the banner on the calling thread and
		 * returns null if that download returns false.
		 */
		private String getBannerFilePath(Context ctx) {
			final File bannerFile = getBannerFile(ctx);
			return (bannerFile.exists() || downloadBannerFile(bannerFile, FileDownloadUtil.getHttpClient())) ? bannerFile.getPath() : null;
		}

		private File getBannerFile(Context ctx) {
			File file;
			try {
				file = FileUtil.makeCacheFile(ctx, mBannerUrl);
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}
			return file;
		}

		/**
		 * Called for every ad on each run; ads without a banner URL are skipped.
		 */
		private boolean downloadBanner(Context ctx, HttpClient client) {
			return !TextUtils.isEmpty(mBannerUrl) && downloadBannerFile(getBannerFile(ctx), client);
		}

		/**
		 * With a cached file, a cachable ad already fetched is not requested again. Otherwise the
		 * file's modification time and the stored ETag are added to the request through
		 * FileDownloadUtil. Without a file, the ETag and cached flag are reset.
		 */
		private boolean downloadBannerFile(File bannerFile, HttpClient client) {
			boolean downloaded = false;
			final HttpGet request = new HttpGet(mBannerUrl);

			if (bannerFile.exists()) {
				if (mCachable && mCached)
					return downloaded;
				FileDownloadUtil.SetRequestModified(DateUtils.formatDate(new Date(bannerFile.lastModified())), request);
				FileDownloadUtil.SetRequestTag(mBannerETag, request);
			}
			else {
				mBannerETag = null;
				mCached = false;
			}

			OutputStream out = null;
			try {
				try {
					final HttpResponse response = client.execute(request);

					// 304 keeps the existing file and only marks it cached; 200 rewrites it; any
					// other status returns false and leaves mCached unchanged.
					switch (response.getStatusLine().getStatusCode()) {
					default:
						return downloaded;

					case 304:
						break;

					case 200:
						final HttpEntity ent = response.getEntity();
						out = new FileOutputStream(bannerFile);
						ent.writeTo(out);
						out.close();

						final String strModified = FileDownloadUtil.GetLastModified(response);
						// The file time copies the server's Last-Modified, or 0 when it is absent,
						// so later requests carry the server's date rather than the local download
						// time.
						bannerFile.setLastModified(strModified == null ? 0 : DateUtils.parseDate(strModified).getTime());
						mBannerETag = FileDownloadUtil.GetTag(response);
						ent.consumeContent();
						downloaded = true;
					}
					mCached = true;
				}
				catch (Exception e) {
					e.printStackTrace();
					return downloaded;
				}
			}
			finally {
				IOHelper.closeSilent(out);
			}

			return downloaded;
		}

		/**
		 * Descending order: higher priority first, then higher weight among equal priorities.
		 */
		public int compareTo(AdInfo another) {
			int dPriority = another.mPriority - mPriority;
			if (dPriority == 0) {
				dPriority = another.mWeight - mWeight;
			}
			return dPriority;
		}
	}

	/**
	 * A clickable action of an ad; its own beacons fire when the action is signaled, and mType
	 * holds an ACTION_TYPE_ value.
	 */
	private static class Action extends Beacons {
		final String mUrl;
		final byte mType;
		boolean mDefault;

		Action(String url, int type) {
			mUrl = url;
			mType = (byte) type;
		}
	}

	/**
	 * A list of beacon URL patterns; Signal fires them on the given executor with the placeholders
	 * filled in.
	 */
	private static abstract class Beacons extends ArrayList<String> {
		Beacons() {
			super(1);
		}

		void Signal(final ExecutorService hostService, final HttpClient httpClient, final int idChannel, final int Duration) {
			hostService.submit(new Informer(httpClient, idChannel, Duration));
		}

		private class Informer implements Runnable {
			private final HttpClient mHttpClient;
			private final String mChannelId;
			private final String mDuration;

			Informer(HttpClient httpClient, int id, int t) {
				mHttpClient = httpClient;
				mChannelId = Integer.toString(id);
				mDuration = Integer.toString(t);
			}

			public void run() {
				// Patterns are requested in list order, and a failed request is logged while the
				// rest still go out. Example: a pattern ending ch=__CHANNEL__&t=__DURATION__, with
				// channel 5 and duration 12, ends ch=5&t=12.
				for (String pattern : Beacons.this)
					try {
						final HttpGet request = new HttpGet(pattern.replace(KEY_CHANNEL, mChannelId).replace(KEY_DURATION, mDuration));
						mHttpClient.execute(request);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * SAX handler that builds the AdInfo list. Start handlers are looked up by element name; one
	 * that returns a text handler makes the element's text collect in mElementText, which
	 * endElement trims and delivers. mCurrentAd and mCurrentBeacons track the ad being read and
	 * where beacon elements go.
	 */
	private static class AdParser extends DefaultHandler {
		private AdInfo mCurrentAd;
		private Beacons mCurrentBeacons;

		/**
		 * Posts the device fields, plus email, gender and birthday when they are present, and asks
		 * for a gzip reply. Only a 200 reply is parsed; an I/O or XML error leaves whatever ads
		 * were added before it.
		 */
		void downloadXml(Context ctx, HttpClient client) {
			InputStream inputStream = null;
			try {
				final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(5);
				params.add(new BasicNameValuePair("did", TvApplication.getDeviceId_2()));
				params.add(new BasicNameValuePair("device", TvApplication.getDevice()));
				params.add(new BasicNameValuePair("language", TvApplication.getLanguage()));
				params.add(new BasicNameValuePair("platform", TvApplication.getPlatform()));
				params.add(new BasicNameValuePair("sf", TvApplication.getStorefront()));
				if (RegistrationPreferencesActivity.isEmailValid(ctx))
					params.add(new BasicNameValuePair("email", RegistrationPreferencesActivity.getEmail(ctx)));
				if (RegistrationPreferencesActivity.isGenderValid(ctx))
					params.add(new BasicNameValuePair("gender", RegistrationPreferencesActivity.getGender(ctx)));

				final int birthday = RegistrationPreferencesActivity.getBirthday(ctx);
				if (birthday > 0)
					params.add(new BasicNameValuePair("birthday", Integer.toString(birthday)));

				final HttpEntity RequestEntity = new UrlEncodedFormEntity(params);
				final HttpPost Request = new HttpPost(TvApplication.getAdvUrl());
				Request.setHeader(RequestEntity.getContentType());
				Request.setEntity(RequestEntity);
				Request.setHeader("Accept-Encoding", "compress, gzip");
				final HttpResponse response = client.execute(Request);
				if (response.getStatusLine().getStatusCode() == 200) {
					final Header contentEncoding = response.getFirstHeader("Content-Encoding");
					final HttpEntity ent = response.getEntity();
					inputStream = ent.getContent();
					// The stream is unwrapped only when the server says gzip; other replies are
					// parsed as sent.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
						inputStream = new GZIPInputStream(inputStream);
					Xml.parse(inputStream, Xml.Encoding.UTF_8, this);
					ent.consumeContent();
				}
			}
			catch (SAXException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				IOHelper.closeSilent(inputStream);
			}
		}

		private static final String ATTR_ID = "id";
		private static final String ATTR_CACHING = "caching";
		private static final String ATTR_START = "start";
		private static final String ATTR_END = "end";
		private static final String ATTR_MAX = "max";
		private static final String ATTR_DISPLAY_TIME = "min_display_time";
		private static final String ATTR_DEFAULT_BROWSER = "default_browser";
		private static final String ATTR_TARGET = "target";
		private static final String ATTR_DEFAULT = "default";
		private static final String ATTR_LEVEL = "level";
		private static final String ATTR_WEIGHT = "weight";
		private static final String VAL_TRUE = "true";

		private final StringBuilder mElementText = new StringBuilder(250);
		private final ArrayList<AdInfo> mAdvertisement = new ArrayList<AdInfo>();
		private final HashMap<String, XMLElementStart> mXMLStartParser;
		private final HashMap<String, XMLElementEnd> mXMLEndParser;
		private XMLElementText mXMLTextParser;

		@SuppressWarnings({ "ConstantConditions" })
		AdParser() {
			final Time TimeParser = new Time();
			final HashMap<String, Integer> ActionTypes = new HashMap<String, Integer>(4);
			ActionTypes.put("LINK", ACTION_TYPE_LINK);
			ActionTypes.put("EMAIL", ACTION_TYPE_EMAIL);
			ActionTypes.put("CALL", ACTION_TYPE_CALL);
			ActionTypes.put("SWITCH_CHANNEL", ACTION_TYPE_SWITCH);

			mXMLStartParser = new HashMap<String, XMLElementStart>(6);
			mXMLStartParser.put("ad", new XMLElementStart() {
				public XMLElementText startElement(Attributes attr) {
					String AttrValue = attr.getValue(ATTR_ID);
					// Beacons go to the ad until an action element redirects them. An ad with no
					// id gets its own AdInfo too, which the end handler leaves out.
					mCurrentBeacons = mCurrentAd = new AdInfo(AttrValue);
					// The caching flag is read only for ads that have an id.
					if (AttrValue != null) {
						AttrValue = attr.getValue(ATTR_CACHING);
						if (AttrValue != null && AttrValue.equalsIgnoreCase(VAL_TRUE))
							mCurrentAd.mCachable = true;
					}
					return null;
				}
			});
			mXMLStartParser.put("valid", new XMLElementStart() {
				public XMLElementText startElement(Attributes attr) {
					String AttrValue = attr.getValue(ATTR_START);
					if (AttrValue != null) {
						// RFC 3339 strings are converted to epoch milliseconds.
						TimeParser.parse3339(AttrValue);
						mCurrentAd.mtValidFrom = TimeParser.toMillis(true);
					}
					AttrValue = attr.getValue(ATTR_END);
					if (AttrValue != null) {
						TimeParser.parse3339(AttrValue);
						mCurrentAd.mtValidTo = TimeParser.toMillis(true);
					}
					AttrValue = attr.getValue(ATTR_MAX);
					if (AttrValue != null) {
						mCurrentAd.mShowLimit = Integer.parseInt(AttrValue);
					}
					return null;
				}
			});
			mXMLStartParser.put("priority", new XMLElementStart() {
				public XMLElementText startElement(Attributes attr) {
					String AttrValue = attr.getValue(ATTR_LEVEL);
					if (AttrValue != null)
						mCurrentAd.mPriority = Integer.parseInt(AttrValue);
					AttrValue = attr.getValue(ATTR_WEIGHT);
					if (AttrValue != null)
						mCurrentAd.mWeight = Integer.parseInt(AttrValue);
					return null;
				}
			});
			// The element's trimmed text replaces the ad's channel set.
			mXMLStartParser.put("allowed-channels", new AdParser.XMLElement() {
				public void characters(String text) {
					mCurrentAd.mAllowedChannels = ReadChannelsSet(text);
				}
			});
			mXMLStartParser.put("disallowed-channels", new AdParser.XMLElement() {
				public void characters(String text) {
					mCurrentAd.mDisallowedChannels = ReadChannelsSet(text);
				}
			});
			mXMLStartParser.put("url", new AdParser.XMLElement() {
				public XMLElementText startElement(Attributes attr) {
					final String AttrValue = attr.getValue(ATTR_DISPLAY_TIME);
					if (AttrValue != null)
						mCurrentAd.mtShowMin = Integer.parseInt(AttrValue);
					// Returning itself makes the element's text the banner URL.
					return this;
				}

				public void characters(String text) {
					mCurrentAd.mBannerUrl = text;
				}
			});
			mXMLStartParser.put("action", new XMLElementStart() {
				public XMLElementText startElement(Attributes attr) {
					// An action is kept only with a known type and a target, and a LINK with
					// default_browser true becomes EXT_LINK. A kept action takes the beacon
					// elements that follow it; a dropped one leaves them on the previous ad or
					// action.
					String AttrValue = attr.getValue(KEY_TYPE);
					if (AttrValue != null) {
						Integer type = ActionTypes.get(AttrValue);
						if (type != null) {
							AttrValue = attr.getValue(ATTR_TARGET);
							if (AttrValue != null) {
								if (type == ACTION_TYPE_LINK) {
									final String defBrowser = attr.getValue(ATTR_DEFAULT_BROWSER);
									if (defBrowser != null && defBrowser.equalsIgnoreCase(VAL_TRUE))
										type = ACTION_TYPE_EXT_LINK;
								}
								final Action action = new Action(AttrValue, type);
								AttrValue = attr.getValue(ATTR_DEFAULT);
								if (AttrValue != null && AttrValue.equalsIgnoreCase(VAL_TRUE))
									action.mDefault = true;
								mCurrentAd.mActions.add(action);
								mCurrentBeacons = action;
							}
						}
					}
					return null;
				}
			});
			mXMLStartParser.put("beacon", new XMLElement() {
				public void characters(String text) {
					// Goes to the ad, or to its most recent kept action.
					mCurrentBeacons.add(text);
				}
			});

			mXMLEndParser = new HashMap<String, XMLElementEnd>(1);
			mXMLEndParser.put("ad", new XMLElementEnd() {
				public void endElement() {
					// Ads without a non-empty id are dropped here.
					if (mCurrentAd != null && !TextUtils.isEmpty(mCurrentAd.mName)) {
						mCurrentAd.trimToSize();
						mCurrentAd.mActions.trimToSize();
						mAdvertisement.add(mCurrentAd);
					}
				}
			});
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			XMLElementStart StartHandler = mXMLStartParser.get(localName);
			// A child element with no handler clears the text handler, so the parent's text after
			// it is not collected.
			mXMLTextParser = StartHandler == null ? null : StartHandler.startElement(attributes);
		}

		public void characters(char[] ch, int start, int length) {
			if (mXMLTextParser != null)
				mElementText.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName) {
			if (mXMLTextParser != null) {
				// Whitespace-only text is still delivered, trimmed to an empty string; an element
				// with no text delivers nothing.
				if (mElementText.length() > 0) {
					mXMLTextParser.characters(mElementText.toString().trim());
					mElementText.setLength(0);
				}
				mXMLTextParser = null;
			}

			// This runs after any text has been delivered, so an ad is added once its children are
			// complete.
			XMLElementEnd EndHandler = mXMLEndParser.get(localName);
			if (EndHandler != null)
				EndHandler.endElement();
		}

		/**
		 * Any non-digit separates numbers, and the extra pass at i == n uses -1 to flush the last
		 * one. Example: "12, 7;3" gives 12, 7, 3, sorted to {3, 7, 12}. A number equal to 0 is not
		 * kept, and text with no positive number gives null, which isSuitable treats as no
		 * restriction.
		 */
		private static int[] ReadChannelsSet(String text) {
			int[] channelIds;
			final ArrayList<Integer> Channels = new ArrayList<Integer>();

			int idChannel = 0;
			for (int i = 0, n = text.length(); i <= n; ++i) {
				final int digit = i < n ? text.charAt(i) - '0' : -1;
				if (digit < 0 || digit > 9) {
					if (idChannel != 0) {
						Channels.add(idChannel);
						idChannel = 0;
					}
				}
				else
					idChannel = idChannel * 10 + digit;
			}

			final int ctChannels = Channels.size();
			if (ctChannels > 0) {
				channelIds = new int[ctChannels];
				for (int i = 0; i < ctChannels; ++i)
					channelIds[i] = Channels.get(i);
				Arrays.sort(channelIds);
			}
			else
				channelIds = null;

			return channelIds;
		}

		private interface XMLElementStart {
			XMLElementText startElement(Attributes attr);
		}

		private interface XMLElementText {
			void characters(String text);
		}

		private interface XMLElementEnd {
			void endElement();
		}

		/**
		 * Base for text-only elements: it reads no attributes and returns itself as the text
		 * handler.
		 */
		private abstract class XMLElement implements XMLElementStart, XMLElementText {
			public XMLElementText startElement(Attributes attr) {
				return this;
			}
		}

	}

	/**
	 * Wraps one row of the cursor from queryActions for display and execution.
	 */
	public static class AdAction {
		private static final int[] mTitleId = new int[] {
			0,	//reserved
			R.string.open_link,
			R.string.send_spam,
			0,	//stub, ACTION_TYPE_CALL is not handled and queryActions leaves it out
			R.string.switch_channel,
			R.string.open_link,
		};
		private final TvActivity mOwner;
		private final int mId;
		private final String mUrl;
		private final int mType;
		public AdAction(TvActivity ctx, Cursor c) {
			mOwner = ctx;
			mId = c.getInt(CURSOR_COLUMN_ROWID);
			mUrl = c.getString(CURSOR_COLUMN_URL);
			mType = c.getInt(CURSOR_COLUMN_TYPE);
		}

		/**
		 * Runs the local part of the action, then signals it by id so its beacons are sent; EMAIL
		 * has no local part here and goes only through that signal.
		 */
		public void Execute(int idChannel, int Duration) {
			switch (mType) {
			case ACTION_TYPE_LINK:
				doOpenLink();
				break;
			case ACTION_TYPE_SWITCH:
				doSwitchChannel();
				break;
			case ACTION_TYPE_EXT_LINK:
				doOpenExtLink();
				break;
			}

			signalAction(mOwner, mId, idChannel, Duration);
		}

		public String toString() {
			// The type indexes mTitleId, so only values 0 to 5 are in range.
			return mOwner.getString(mTitleId[mType]);
		}

		private void doOpenLink() {
			final Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl), mOwner, WebViewActivity.class);
			// The link opens in the app's WebViewActivity, and the owning activity is closed.
			mOwner.startActivityIfNeeded(BrowserIntent, -1);
			mOwner.finish();
		}

		private void doOpenExtLink() {
			// With no target class, the system picks an outside handler for the URL.
			final Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
			mOwner.startActivityIfNeeded(BrowserIntent, -1);
			mOwner.finish();
		}

		@SuppressWarnings({ "ConstantConditions" })
		private void doSwitchChannel() {
			// The target is "channel" or "channel:clip"; for "42:abc" the channel is 42 and the
			// VOD query gets ":abc", colon included. A VOD channel without a clip part opens
			// nothing.
			final int posColon = mUrl.indexOf(':');
			final int idChannel = Integer.parseInt(posColon > 0 ? mUrl.substring(0, posColon) : mUrl);
			final Cursor cursor = ChannelProvider.managedQuery(mOwner, false);
			if (cursor != null) {
				// Stops at the first channel with the id; if none matches, nothing opens.
				while (cursor.moveToNext()) {
					if (ChannelProvider.getChannelId(cursor) != idChannel)
						continue;
					if (ChannelProvider.isChannelVOD(cursor)) {
						if (posColon > 0) {
							final Cursor clips = VodProvider.managedQuery(mOwner, idChannel, ChannelProvider.getChannelUrl(cursor), mUrl.substring(posColon));
							if (clips != null) {
								// Polls every 100 ms, blocking, until the clip cursor has a row. A clip that
								// has not come within 30 s (one the feed does not hold) opens nothing.
								final long tGiveUp = System.currentTimeMillis() + 30000;
								while (!clips.moveToFirst() && System.currentTimeMillis() < tGiveUp) {
									SystemClock.sleep(100);
									clips.requery();
								}
								if (clips.moveToFirst())
									TvApplication.getInstance().createVideoStream(cursor, clips).Open(mOwner, true);
								mOwner.stopManagingCursor(clips);
								clips.close();
							}
						}
					}
					else
						TvApplication.getInstance().createVideoStream(cursor, null).Open(mOwner, true);
					break;
				}
				// The cursor is released from activity management before it is closed, as the clip
				// cursor is above.
				mOwner.stopManagingCursor(cursor);
				cursor.close();
			}
		}
	}
}
