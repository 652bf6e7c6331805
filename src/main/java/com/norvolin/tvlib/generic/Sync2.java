/*
 * Runs channel synchronisation as a Runnable on a host executor, moving from idle through running
 * to done. The first run loads saved channels or, if none load, unpacks a bundled presync package.
 * Later steps fetch authorization, channels XML and/or a sync zip, reload the cast provider, save
 * channels and check remote settings. Progress is kept in mState, which setState announces through
 * a change on TvProvider2.SYNC_URI and queryState exposes as a cursor. The static helpers and
 * State.query and State.queryMessage reach this class only through the content resolver on that
 * URI.
 */
package com.norvolin.tvlib.generic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;

import com.norvolin.tvlib.app.shared.IOHelper;
import com.norvolin.tvlib.parsers.IndexParser;
import com.norvolin.tvlib.parsers.SettingsParser;
import com.norvolin.tvlib.sync.AuthorizationInfo;
import com.norvolin.tvlib.sync.SyncItem;
import com.norvolin.tvlib.sync.SyncUtil;
import com.norvolin.tvlib.utils.AssetUtil;
import com.norvolin.tvlib.utils.FileDownloadUtil;
import com.norvolin.tvlib.utils.FileUtil;
import com.norvolin.tvlib.utils.PreferenceUtil;
import com.norvolin.tvlib.utils.TvException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.SAXException;

public class Sync2 implements Runnable {
	/**
	 * Broadcast action sent by doCheckSettings when the settings name an auto-update URL; the URL
	 * travels in AUTOUPDATE_URL_EXTRA.
	 */
	public static final String AUTOUPDATE_RECEIVED = "autoupdate_received";
	public static final String AUTOUPDATE_URL_EXTRA = "AUTOUPDATE_URL_EXTRA";

	private static final String TAG = "Sync";
	
	private static final int PHASE_IDLE = 0;
	private static final int PHASE_RUNNING = 1;
	private static final int PHASE_DONE = 2;
	
	private static final String[] COLUMN_NAMES = {
		"state", "msg"
	};
	
	private final Context mContext;
	private final ChannelProvider mChannelProvider;
    private final CastProvider mCastProvider;
    private final ExecutorService mHostExecutor;
    
	/**
	 * Holds one of the PHASE_ constants; only proceed(true) moves it back from DONE to RUNNING.
	 */
	private int mPhase;
	/**
	 * Set before the task is submitted and cleared on every return path of run, so overlapping
	 * proceed calls are dropped.
	 */
	private boolean mSyncInProgress;
	/**
	 * True when no saved channels could be loaded; it makes isSyncError treat failures as fatal
	 * and selects the AUTHORIZATION/PRESYNC states.
	 */
	private boolean mFirstSync;
	
	/**
	 * Either a State constant or the Tag of a channels parse exception.
	 */
	private int mState;
	private String mXmlMessage;

	public static void proceed(Context context) {
		context.getContentResolver().update(TvProvider2.SYNC_URI, null, null, null);
	}
    
    public static void restart(Context context) {
        context.getContentResolver().update(TvProvider2.SYNC_URI, null, AUTOUPDATE_RECEIVED, null);
    }
	
    protected Sync2(Context context, ChannelProvider channelProvider, CastProvider castProvider, ExecutorService host) {
		mContext = context;
		mChannelProvider = channelProvider;
        mCastProvider = castProvider;
        mHostExecutor = host;
	}

	/**
	 * Returns null while IDLE, so State.query reports IDLE; otherwise it returns one row of state
	 * and message.
	 */
	Cursor queryState() {
		MatrixCursor matrixCursor;
		if (mState == State.IDLE) {
			matrixCursor = null;
		} else {
			matrixCursor = new MatrixCursor(COLUMN_NAMES);
			matrixCursor.addRow(new Object[] { mState, mXmlMessage });
		}
		return matrixCursor;
	}

	/**
	 * With fromError, it acts only after the phase is DONE and reruns the RUNNING part without
	 * presync; otherwise it acts only before DONE. For example, calling proceed(false) once DONE
	 * does nothing.
	 */
	void proceed(boolean fromError) {
	    if (mSyncInProgress) {
	        return;
	    }
	    
		if (fromError) {
			if (mPhase != PHASE_DONE) {
				return;
			}
			mPhase = PHASE_RUNNING;
		} else {
			if (mPhase == PHASE_DONE) {
				return;
			}
		}

        mSyncInProgress = true;
		mHostExecutor.submit(this);
	}

	@Override
	public void run() {
		switch (mPhase) {
		case PHASE_IDLE:
			mPhase = PHASE_RUNNING;
			// A false result means nothing was loaded, so the bundled presync package seeds
			// channels before the network sync.
			if (!mChannelProvider.LoadChannels()) {
				setState(State.PRESYNC);
				mFirstSync = true;
				doPreSync();
			} else {
				mFirstSync = false;
			}
			// fall through

		case PHASE_RUNNING:
			// If the app is not ready, the phase stays RUNNING and the state is unchanged, so a
			// later proceed(false) retries.
			if (TvApplication.getInstance().ReadyToSync()) {
				if (TvApplication.useSyncPackage() || TvApplication.useChannelsXml()) {
					try {
					    // For a first sync the states go AUTHORIZATION, PRESYNC, SYNC; otherwise
					    // they stay at SYNC.
					    setState(mFirstSync ? State.AUTHORIZATION : State.SYNC);
						AuthorizationInfo authorizationInfo = new AuthorizationInfo();
						authorizationInfo.download();
						
						setState(mFirstSync ? State.PRESYNC : State.SYNC);
						doUsualSync(authorizationInfo.getLanguages());
					
						setState(State.SYNC);
						mCastProvider.Reload();
						mChannelProvider.SaveChannels();
						
	                    doCheckSettings();                  
					} catch (ChannelsXmlParser.Exception e) {
					    // A channels parse error ends the run as DONE, keeps its message for
					    // queryMessage, clears the stored "channels" ETag and publishes the
					    // exception's tag. A later proceed(true) can retry.
					    mPhase = PHASE_DONE;
					    mXmlMessage = e.getMessage();
					    PreferenceUtil.setETag("channels", null);
					    setState(e.Tag);
					    
					    mSyncInProgress = false;
					    System.gc();
					    return;

					} catch (Throwable e) {
						Log.d(TAG, "failed: ", e);
						// On a first sync, other failures leave the phase RUNNING with state
						// IO_ERROR, so only proceed(false) retries. Otherwise they fall through to
						// DONE/IDLE.
						if (isSyncError(e)) {
							mSyncInProgress = false;
                            System.gc();
                            return;
						}
					}
				}
				// Also reached when neither channels XML nor sync packages are enabled.
				mFirstSync = false;
			    mPhase = PHASE_DONE;
				setState(State.IDLE);
			}
			break;

		default:
			break;
		}
		
		mSyncInProgress = false;
        System.gc();
	}

	// presync
	private synchronized void doPreSync() {
		InputStream is = null;
		File f = null;
		try {
			String preSyncFileName = TvApplication.getPresyncFilename();
			f = FileUtil.makeCacheFile(mContext, preSyncFileName);
			AssetUtil.copyAssetToFile(preSyncFileName, f, mContext);
			String revision = doProcessSyncPackage(f, TvApplication.getPresyncChannelsUrl(), TvApplication.getPresyncLanguages());
			SyncUtil.setRevision(mContext, revision);
			SyncUtil.setFirstSync(mContext, false);
		} catch (Exception e) {
			Log.d(TAG, "presync failed: ", e);
		} finally {
			IOHelper.closeSilent(is);
			if (f != null) {
				f.delete();
			}
		}
	}
	
	/**
	 * Parses index.xml for the revision and item list, then applies each item. An add writes a zip
	 * entry to the file named by its id; a remove deletes that file. The entry whose id equals
	 * channelsUrl, ignoring case, is not written but is parsed after the loop, and only when
	 * knownLangs is non-null. A missing index.xml throws TvException.
	 */
	private String doProcessSyncPackage(File sync, String channelsUrl, String[] knownLangs) throws IOException, TvException, SAXException {
		InputStream channelsIs = null;
		
		ZipFile z = new ZipFile(sync);
			
		ZipEntry index = z.getEntry("index.xml");
		if (index == null) {
			throw new TvException("index.xml file from sync.zip"
					+ " does not exist, oldRevision=" + SyncUtil.getRevision(mContext));
		}
		
		ArrayList<SyncItem> items = new ArrayList<SyncItem>(500);
		IndexParser ip = new IndexParser();
		String currentRevision = ip.parse(z.getInputStream(index), items);
		
		// Items of any other type are skipped.
		for (SyncItem rec : items) {
			int type = rec.getType();
			
			switch (type) {
			case SyncItem.TYPE_ADD: // add
				String file2Add = rec.getFile();
				if (file2Add == null) {
					Log.w(TAG, "file is null for TYPE_ADD" + ", revision=" + currentRevision);
					break;
				}
				
				ZipEntry zipEntry = z.getEntry(file2Add);
				if (zipEntry == null) {
					Log.w(TAG, "zipEntry for file '" + file2Add + "' is null for TYPE_ADD" + ", revision=" + currentRevision);
					break;
				}
				
				InputStream zipIS = z.getInputStream(zipEntry);
				String id2Add = rec.getId();
				// If several entries match, only the last stream is kept for parsing.
				if (id2Add.equalsIgnoreCase(channelsUrl)) {
					channelsIs = zipIS;
					break;
				}
				// Ids that are absolute or contain ".." are rejected before any file is written.
				if (!isRelativeName(id2Add)) {
					Log.w(TAG, "id '" + id2Add + "' is not a relative name for TYPE_ADD" + ", revision=" + currentRevision);
					zipIS.close();
					break;
				}
				File targetFile = FileUtil.makeFile(mContext, id2Add);
				FileUtil.copyStreamToFile(zipIS, targetFile);
				zipIS.close();
				break;
			case SyncItem.TYPE_REMOVE: // delete
				String id2Remove = rec.getId();
				if (!isRelativeName(id2Remove)) {
					Log.w(TAG, "id '" + id2Remove + "' is not a relative name for TYPE_DELETE" + ", revision=" + currentRevision);
					break;
				}
				File rmFile = FileUtil.makeFile(mContext, id2Remove);
				rmFile.delete();
				break;
			}
		}
		
		// channels parser
		if (channelsIs != null) {
			if (knownLangs != null) {
				mChannelProvider.ParceChannels(channelsIs, knownLangs);
			}
			channelsIs.close();
		}
		
		z.close();
		return currentRevision;
	}
	
    /**
     * Splits on both slash kinds, so "img/logo.png" passes, while "/x", "\\x" and "a\\..\\b" fail.
     */
    private static boolean isRelativeName(String id) {
        if (id == null || new File(id).isAbsolute() || id.startsWith("/") || id.startsWith("\\")) {
            return false;
        }
        for (String part : id.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets IO_ERROR and reports a stop only during a first sync; later syncs tolerate errors.
     */
    protected boolean isSyncError(Throwable ex) {
        if (mFirstSync) {
            setState(State.IO_ERROR);
            return true;
        }
        
        return false;
    }

    /**
     * Returns the parser's result when a stream was obtained. It returns false when channels XML
     * is disabled or no stream came back. The empty catch also absorbs closing a null stream.
     */
    protected boolean doProcessChannelsXml(String channelsUrl, String[] knownLanguages) throws IOException, SAXException {
        if (TvApplication.useChannelsXml()) {
            InputStream channelsIS = null;
            try {
                channelsIS = FileDownloadUtil.getStream(channelsUrl, null, TvApplication.getInstance().getChannelsParams(), "channels");
                if (channelsIS != null) {
                    return mChannelProvider.ParceChannels(channelsIS, knownLanguages);
                }
            } finally {
                try { channelsIS.close(); } catch (Throwable e) {}
            }
        }
        
        return false;
    }
    
	/**
	 * Channels XML goes first. If it was parsed, the sync package is applied with null languages
	 * so the channels are not parsed twice, and NotifyUpdate reports the file changes. The
	 * download URL carries the current revision, and the revision advances only when downloadFile
	 * returns true. The temp file is always deleted.
	 */
	protected void doUsualSync(String[] knownLanguages) throws IOException, SAXException {
		String channelsUrl = TvApplication.getChannelsUrl();
		boolean processed = doProcessChannelsXml(channelsUrl, knownLanguages);

		if (TvApplication.useSyncPackage()) {
			String url = TvApplication.getSyncUrl(SyncUtil.getRevision(mContext));
			File sync = FileUtil.makeFile(mContext, url);
			try {
				if (FileDownloadUtil.downloadFile(url, null, TvApplication.getInstance().getSyncParams(), sync, "sync")) {
					String newRevision;
					if (processed) {
						newRevision = doProcessSyncPackage(sync, channelsUrl, null);
						mChannelProvider.NotifyUpdate();
					} else {
						newRevision = doProcessSyncPackage(sync, channelsUrl, knownLanguages);
					}
					SyncUtil.setRevision(mContext, newRevision);
				}                
			} catch (TvException e) {
				e.printStackTrace();
			} finally {
			    sync.delete();
			}
		}
	}    
    
	/**
	 * Fetches settings and parses them against the installed versionCode. A non-empty auto-update
	 * URL is broadcast. All exceptions are printed and swallowed.
	 */
	private synchronized void doCheckSettings() {
		InputStream is = null;
		try {
			is = FileDownloadUtil.getStream(TvApplication.getSettingsUrl(), null, null, null);
            HashSet<Integer> updateAlertChannelIds = new HashSet<Integer>();
			String autoUpdateUrl = new SettingsParser().parse(is, getCurrentBuild(), updateAlertChannelIds);

            for (Integer in : updateAlertChannelIds) {
            }
			if (!TextUtils.isEmpty(autoUpdateUrl)) {
				Intent intent = new Intent(AUTOUPDATE_RECEIVED);
				intent.putExtra(AUTOUPDATE_URL_EXTRA, autoUpdateUrl);
				mContext.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOHelper.closeSilent(is);
		}
	}
	
	/**
	 * Falls back to Integer.MAX_VALUE when the package is not found.
	 */
	private int getCurrentBuild() {
		int currentBuild = Integer.MAX_VALUE;
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			currentBuild = info.versionCode;
		} catch (PackageManager.NameNotFoundException e2) {
		}
		
		return currentBuild;
	}	
	
	/**
	 * Notifies only on an actual change, so repeated SYNC calls produce one notification.
	 */
	protected void setState(int state) {
		if (mState != state) {
			mState = state;
			mContext.getContentResolver().notifyChange(TvProvider2.SYNC_URI, null);
		}
	}
	
	public static abstract class State {
	    /**
	     * Negative values are error states; NO_CHANNELS is never set by this class.
	     */
	    public static final int IO_ERROR = -1;
		public static final int IDLE = 0;
		public static final int PRESYNC = 1;
		public static final int AUTHORIZATION = 2;
		public static final int SYNC = 3;
        public static final int NO_CHANNELS = -2;
		
		/**
		 * Reads column 0 of the first row, and reports IDLE when the cursor is null or empty.
		 */
		public static int query(Context context) {
			int state = IDLE;
			Cursor cursor = context.getContentResolver().query(TvProvider2.SYNC_URI, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					state = cursor.getInt(0);
				}
				cursor.close();
			}
			
			return state;
		}
		
        /**
         * Reads column 1 of the first row, and returns null when no row is present.
         */
        public static String queryMessage(Context context) {
            String msg = null;
            Cursor cursor = context.getContentResolver().query(TvProvider2.SYNC_URI, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    msg = cursor.getString(1);
                }
                cursor.close();
            }
            
            return msg;
        }
	}
}
