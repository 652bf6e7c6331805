/*
 * Keeps channel logo drawables in memory, keyed by channel id, each decoded from a local file and
 * sized to the application's icon dimensions. getBitmap looks up or creates a CacheItem and calls
 * loadBitmap only when the item has no drawable or its URL changed, so a logo is decoded once per
 * URL.
 */
package com.norvolin.tvlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;

import com.norvolin.tvlib.generic.TvApplication;

/**
 * Class for managing channels logo images.
 * 
 */
public class ChannelsLogoCache {

    private final SparseArray<CacheItem> mCache = new SparseArray<CacheItem>();

    private final Context mContext;

    /**
     * Target logo width, read once at construction; with mcyLogo it fixes the size of every
     * non-null cached drawable.
     */
    private final int mcxLogo;

    private final int mcyLogo;

    public ChannelsLogoCache(Context ctx) {
        this.mContext = ctx;
        this.mcxLogo = TvApplication.getIconWidth();
        this.mcyLogo = TvApplication.getIconHeight();
    }

    /**
     * Creates a new instance with the same context and the same cached items.
     * 
     * @return new copy.
     */
    public ChannelsLogoCache createCopy() {
        ChannelsLogoCache copy = new ChannelsLogoCache(mContext);
        final int n = mCache.size();
        for (int i = 0; i < n; i++) {
            // The copy holds the same CacheItem objects rather than duplicates, so a logo reloaded
            // through one cache is seen by the other; keyAt yields keys in ascending order, which
            // append expects.
            copy.mCache.append(mCache.keyAt(i), mCache.valueAt(i));
        }
        return copy;
    }

    public BitmapDrawable getBitmap(int idChannel, String LogoUrl) {
        BitmapDrawable drawable = null;
        if (LogoUrl != null) {

            CacheItem Item = mCache.get(idChannel);
            if (Item == null) {
                Item = new CacheItem();
                loadBitmap(Item, LogoUrl);
                mCache.put(idChannel, Item);

            } else if ((Item.mDrawable == null) || !Item.mUrl.equals(LogoUrl)) {
                loadBitmap(Item, LogoUrl);
            }

            drawable = Item.mDrawable;
        }
        return drawable;
    }

    // ---------------- Private methods:

    private final void loadBitmap(CacheItem Item, String LogoUrl) {
        if (LogoUrl != null) {
            Item.mUrl = LogoUrl;
            Bitmap logo = BitmapFactory.decodeFile(FileUtil
                    .makeFile(mContext, LogoUrl).getPath());
            if (logo == null) {
                Item.mDrawable = null;
            } else if ((logo.getWidth() == mcxLogo)
                    && (logo.getHeight() == mcyLogo)) {
                Item.mDrawable = new BitmapDrawable(TvApplication.getInstance()
                        .getResources(), logo);
            } else {
                // Any other size is stretched to the icon size without keeping the aspect ratio,
                // e.g. a 120x60 logo with a 64x64 icon becomes 64x64; only the scaled copy is
                // kept, so the source is recycled.
                Item.mDrawable = new BitmapDrawable(TvApplication.getInstance()
                        .getResources(), Bitmap.createScaledBitmap(logo,
                        mcxLogo, mcyLogo, true));
                logo.recycle();
            }
        }
    }

    // ---------------- Class CacheItem:

    private static final class CacheItem {
        String mUrl;

        BitmapDrawable mDrawable;

    }
}
