/*
 * Downloads a preview image for the selected channel and refreshes it on a repeating background
 * task, keeping recent channels in a small access-ordered map. selectChannel picks or creates the
 * channel's CacheItem, calls the observer at once and schedules run on TvApplication's background
 * executor. run fetches with If-Modified-Since, stores the drawable and posts mNotifier, which
 * queues the observer on the main thread. mSelectedItem and mObserver are shared between callers
 * and the background task.
 */
package com.norvolin.tvlib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.norvolin.tvlib.app.shared.IOHelper;
import com.norvolin.tvlib.generic.TvApplication;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Class for managing channels preview images.
 * 
 */
public class ChannelsPreviewCache implements Runnable {

    /**
     * Delay between repeated downloads, and also the least gap kept after the last download when
     * an item is selected again.
     */
    private static final int CHECK_TIMEOUT_MILLISEC = 10 * 1000;

    /**
     * After this age a stored preview is dropped when the item is selected again, forcing an
     * unconditional download.
     */
    private static final int OUTDATE_TIMEOUT_MILLISEC = 10 * 60 * 1000;

    private static final int RAM_CACHE_SIZE = 16;

    private MessageQueue.IdleHandler mObserver;

    private CacheItem mSelectedItem;

    private ScheduledFuture<?> mDownloadTask;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Runnable mNotifier = new Runnable() {
        public void run() {
            if (mObserver != null) {
                // Runs on the main looper, so the observer is added to the main message queue and
                // called when that queue next goes idle.
                Looper.myQueue().addIdleHandler(mObserver);
            }
        }
    };

    /**
     * Access order (true) makes get and put move an entry to the end, so the least recently used
     * channel is evicted; removal fires as soon as an insert brings the size to 16, so at most 15
     * items stay.
     */
    private final LinkedHashMap<Integer, CacheItem> mCache = new LinkedHashMap<Integer, CacheItem>(
            RAM_CACHE_SIZE, 1.0f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, CacheItem> eldest) {
            return size() >= RAM_CACHE_SIZE;
        }
    };

    public void setObserver(MessageQueue.IdleHandler observer) {
        mObserver = observer;
    }

    public void removeObserver(MessageQueue.IdleHandler observer) {
        // Only the registered observer can detach itself, and detaching also stops the repeating
        // download.
        if (observer == mObserver) {
            cancelDownload();
            mObserver = null;
        }
    }

    public void selectChannel(int idChannel, String PreviewUrl) {
        // The previous task is stopped even when PreviewUrl is null; in that case the selection
        // stays as it was and nothing is rescheduled.
        cancelDownload();
        if (PreviewUrl != null) {
            if ((mSelectedItem == null) || (mSelectedItem.mIdChannel != idChannel)) {
                Integer key = idChannel;
                mSelectedItem = mCache.get(key);
                if (mSelectedItem == null) {
                    mSelectedItem = new CacheItem(idChannel);
                    mCache.put(key, mSelectedItem);
                }
            }
            // This may clear the drawable, so the observer is called right away to show the cached
            // preview or its absence.
            mSelectedItem.setUrl(PreviewUrl);
            if (mObserver != null) {
                mObserver.queueIdle();
            }
            startDownload();
        }
    }

    public BitmapDrawable getSelectedPreview() {
        return (mSelectedItem == null) ? null : mSelectedItem.mDrawable;
    }

    public void resetSelectedPreview() {
        mSelectedItem = null;
    }

    // ---------------- Task implementation:

    public void run() {
        // The selection is read once, so a later selectChannel cannot switch items in the middle
        // of this download.
        CacheItem Item = mSelectedItem;
        if (Item != null) {
            HttpResponse response;
            InputStream In = null;
            try {

                final String Url = Item.mUrl;
                HttpGet request = new HttpGet(Url);
                FileDownloadUtil.SetRequestModified(Item.mModified, request);
                response = FileDownloadUtil.getHttpClient().execute(request);
                // An answer for a URL that the item no longer holds is dropped.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && Url.equals(Item.mUrl)) {

                    // Only a 200 gets here; a 304 or any other status leaves mDrawable, mModified
                    // and mtLastDownload unchanged.
                    HttpEntity ent = response.getEntity();
                    In = ent.getContent();
                    Bitmap bitmap = BitmapFactory.decodeStream(In);
                    ent.consumeContent();

                    Item.mDrawable = (bitmap == null) ? null : new BitmapDrawable(TvApplication
                            .getInstance().getResources(), bitmap);
                    Item.mModified = FileDownloadUtil.GetLastModified(response);
                    Item.mtLastDownload = System.currentTimeMillis();
                    ent.consumeContent();

                    if ((mObserver != null) && (Item == mSelectedItem)) {
                        mMainHandler.post(mNotifier);
                    }
                }
            } catch (Throwable e) {
                // Every failure is swallowed, because an exception escaping run would stop
                // scheduleWithFixedDelay from running the task again.
                e.printStackTrace();
            }

            IOHelper.closeSilent(In);

        }
    }

    // ---------------- Private methods:

    private void cancelDownload() {
        if (mDownloadTask != null) {
            // cancel(false) lets a run already in progress finish; its result is kept only if it
            // passes the URL and selected-item checks in run.
            mDownloadTask.cancel(false);
            mDownloadTask = null;
        }
    }

    private void startDownload() {
        // Example: a download 4 s ago gives tWait 6000, so the first run comes in 6 s; an item
        // never downloaded has mtLastDownload 0, so tWait is negative and it runs at once. Later
        // runs start 10 s after each one ends.
        final long tWait = mSelectedItem.mtLastDownload - System.currentTimeMillis()
                + CHECK_TIMEOUT_MILLISEC;
        mDownloadTask = TvApplication.getBackgroundExecutor().scheduleWithFixedDelay(this,
                (tWait > 0) ? tWait : 0, CHECK_TIMEOUT_MILLISEC, TimeUnit.MILLISECONDS);
    }

    // ---------------- Class CacheItem:

    private static final class CacheItem {
        final int mIdChannel;

        String mUrl;

        String mModified;

        long mtLastDownload;

        BitmapDrawable mDrawable;

        private CacheItem(int id) {
            mIdChannel = id;
        }

        private void setUrl(String Url) {
            final long now = System.currentTimeMillis();

            // Items never downloaded have mtLastDownload 0 and always pass the age check; clearing
            // mModified makes the next request unconditional.
            if (!Url.equals(mUrl) || (now - mtLastDownload > OUTDATE_TIMEOUT_MILLISEC)) {
                mUrl = Url;
                mModified = null;
                mDrawable = null;
            }
        }
    }
}
