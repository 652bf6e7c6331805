/*
 * Serves the library's data through content URIs under an authority equal to the app's package
 * name. onCreate builds the URI matcher and the public base URIs, then creates the channel, cast,
 * ad and VOD helpers and the sync agent. query, delete and update map the matched code to one
 * helper call, usually parsing the URI's last segment as an id; insert is always rejected. Two
 * single-thread, minimum-priority executors are owned here: one is shared by the ad and VOD
 * helpers for downloads, and the other is handed to the sync agent. The sync agent comes from
 * TvApplication.getInstance(), which the application's constructor sets.
 */
package com.norvolin.tvlib.generic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class TvProvider2 extends ContentProvider implements ThreadFactory {
    public static final String KEY_ROWID = "_id";

    private static final int CHANNELS = 0;
    private static final int CLIPS = 1;
    private static final int BANNER = 2;
    private static final int AD_ACTIONS = 3;
    private static final int ALL_CASTS = 4;
    private static final int SYNC_STATE = 5;
    private static final int URI_SUFFIX_FIRST = CHANNELS;
    /**
     * Built in onCreate; its match codes also index CURSOR_TYPE.
     */
    private static UriMatcher uriMatcher;
    /**
     * These public URIs are static and stay null until onCreate has run.
     */
    public static Uri CHANNELS_URI;
    public static Uri CLIPS_URI;
    public static Uri BANNER_URI;
    public static Uri AD_ACTIONS_URI;
    public static Uri SYNC_URI;
    public static Uri CASTS_URI;
    /**
     * Indexed by the URI match codes above, so the order here must follow CHANNELS through
     * SYNC_STATE.
     */
    private static final String[] CURSOR_TYPE = {
            "vnd.android.cursor.dir/vnd.softspb.channels",
            "vnd.android.cursor.dir/vnd.softspb.clips",
            "vnd.android.cursor.item/vnd.softspb.banner",
            "vnd.android.cursor.dir/vnd.softspb.adactions",
            "vnd.android.cursor.dir/vnd.softspb.casts",
            "vnd.android.cursor.item/vnd.softspb.sync",
    };

    private ChannelProvider mChannelProvider;
    private VodProvider mVodProvider;
    private AdProvider mAdProvider;
    private CastProvider mCastProvider;
    private Sync2 mSyncAgent;
    /**
     * Shared by the ad and VOD helpers, so their downloads run one at a time in submission order.
     */
    private final ScheduledExecutorService mDownloader = Executors.newSingleThreadScheduledExecutor(this);
    /**
     * Handed to the sync agent so sync work runs on its own single thread.
     */
    private final ExecutorService mSyncHost = Executors.newSingleThreadExecutor(this);

    @Override
    public boolean onCreate() {
        final Context ctx = getContext();
        // URIs match only when they use an authority equal to the package name.
        final String AUTHORITY = ctx.getApplicationInfo().packageName;

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "channels", CHANNELS);
        // "#" matches only a numeric segment, which query later parses as an id.
        uriMatcher.addURI(AUTHORITY, "clips/#", CLIPS);
        uriMatcher.addURI(AUTHORITY, "banner/#", BANNER);
        uriMatcher.addURI(AUTHORITY, "adactions/#", AD_ACTIONS);
        uriMatcher.addURI(AUTHORITY, "casts/#", ALL_CASTS);
        uriMatcher.addURI(AUTHORITY, "sync", SYNC_STATE);

        String commonURI = "content://" + AUTHORITY + "/";
        CHANNELS_URI = Uri.parse(commonURI + "channels");
        // The channel and cast helpers receive their base URIs through static setters right after
        // each URI is built.
        ChannelProvider.setBaseUri(CHANNELS_URI);
        CLIPS_URI = Uri.parse(commonURI + "clips");
        BANNER_URI = Uri.parse(commonURI + "banner");
        AD_ACTIONS_URI = Uri.parse(commonURI + "adactions");
        CASTS_URI = Uri.parse(commonURI + "casts");
        CastProvider.setBaseUri(CASTS_URI);
        SYNC_URI = Uri.parse(commonURI + "sync");

        mChannelProvider = new ChannelProvider(ctx);
        mCastProvider = new CastProvider(ctx, this);
        // Created through the application's factory so a subclass can substitute its own sync
        // agent.
        mSyncAgent = TvApplication.getInstance().createSyncAgent(ctx, mChannelProvider, mCastProvider, mSyncHost);
        mAdProvider = new AdProvider(ctx, mDownloader);
        mVodProvider = new VodProvider(ctx, mDownloader);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                cursor = mChannelProvider.query(selection);
                break;
            case CLIPS:
                cursor = mVodProvider.queryClipList(Integer.parseInt(uri.getLastPathSegment()), uri, selection, sortOrder);
                break;
            case BANNER:
                cursor = mAdProvider.queryBanner(Integer.parseInt(uri.getLastPathSegment()));
                break;
            case AD_ACTIONS:
                cursor = mAdProvider.queryActions(Integer.parseInt(uri.getLastPathSegment()));
                break;
            case ALL_CASTS:
                // The selection must hold an integer string, or parseInt throws. sortOrder only
                // acts as a flag: any non-null value passes true, and its text is ignored.
                cursor = mCastProvider.query(Long.parseLong(uri.getLastPathSegment()), Integer.parseInt(selection),
                        sortOrder != null);
                break;
            case SYNC_STATE:
                cursor = mSyncAgent.queryState();
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String returnCursorType;
        try {
            // An unmatched URI gives NO_MATCH (-1), so the array index throws and is reported as
            // IllegalArgumentException.
            returnCursorType = CURSOR_TYPE[uriMatcher.match(uri)];
        } catch (Throwable t) {
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        return returnCursorType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("Unsupported URI:" + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;
        switch (uriMatcher.match(uri)) {
            case AD_ACTIONS:
                // Deleting ad actions reloads them instead of removing rows; the id is ignored and
                // 0 is returned.
                mAdProvider.Reload();
                result = 0;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        switch (uriMatcher.match(uri)) {
            case AD_ACTIONS:
                // Passes the action id and values to the ad helper; the row count returned is
                // always 0.
                mAdProvider.signalAction(Integer.parseInt(uri.getLastPathSegment()), values);
                break;
            case SYNC_STATE:
                // A non-null selection acts as a true flag for the sync agent; its text is
                // ignored.
                mSyncAgent.proceed(selection != null);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        return result;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Same minimum-priority policy as TvApplication's thread factory, used by both executors
        // here.
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
