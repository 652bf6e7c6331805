/*
 * Shows a loading page in a ViewFlipper while a stream starts, optionally with an advertising
 * banner for the stream's channel. The constructor maps three loading layouts to flipper child
 * positions and attaches a Controls holder to each one as its view tag. showLoadingPage picks a
 * layout by the banner's shape, fills it and flips to it. Tapping the banner offers the banner's
 * actions, and finishLoadingPage reports how long the banner was shown. An mActiveBannerId of -1
 * means no banner is active.
 */
package com.norvolin.tvlib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.AdProvider;
import com.norvolin.tvlib.generic.TvApplication;

public class AdController implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    
    /**
     * Holds the views of one loading layout, found once and kept in the layout's tag; mBanner and
     * mLogo may be null in layouts that lack them.
     */
    private static final class Controls {
        /**
         * Shared by all pages and set by the AdController constructor, so show must not run before
         * an AdController has been built.
         */
        private static String mBitrateFormat;
        private final ProgressBar mProgressBar;
        private final TextView mBitrate;
        private final TextView mTitle;
        private final ImageView mBanner,mLogo;
        
        Controls(View parent) {
            parent.setTag(this);
            mTitle = (TextView)parent.findViewById(R.id.name);
            mBitrate = (TextView)parent.findViewById(R.id.bitrate);
            mBanner = (ImageView)parent.findViewById(R.id.banner);
            mLogo = (ImageView)parent.findViewById(R.id.logo);
            mProgressBar = (ProgressBar)parent.findViewById(R.id.progress);
        }
        void show(VideoStream Stream, boolean lowQuality, Bitmap Banner) {
            showBuffering(0);
            mTitle.setText(Stream.Name);
            int bitrate = lowQuality ? Stream.BitrateLow : Stream.Bitrate;
            int idQuality = lowQuality ? R.string.low_quality : R.string.normal_quality;
            // A zero bitrate falls back to a generic low or normal quality label.
            if (bitrate != 0)
                mBitrate.setText(String.format(mBitrateFormat,bitrate));
            else
                mBitrate.setText(idQuality);
            if (mBanner != null) 
                mBanner.setImageBitmap(Banner);
            if (mLogo != null) {
                Drawable image = TvApplication.getLogoCache().getBitmap(Stream.ChannelId, Stream.Logo);
                // A channel with no cached logo hides the logo view so it takes no space.
                if (image == null)
                    mLogo.setVisibility(View.GONE);
                else {
                    mLogo.setImageDrawable(image);
                    mLogo.setVisibility(View.VISIBLE);                    
                }
            }
        }
        void showBuffering(int percentage) {
            // Zero or a negative value hides the bar but keeps its space, as INVISIBLE does.
            if (percentage <= 0)
                mProgressBar.setVisibility(View.INVISIBLE);
            else {
                mProgressBar.setProgress(percentage);
            mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private static final int LOADING_LAYOUTS = 3;
    private static final int LAYOUT_NOBANNER = 0;
    private static final int LAYOUT_BANNER_DOWN = 1;
    private static final int LAYOUT_BANNER_LEFT = 2;
    /**
     * The index is a LAYOUT_ constant and the value is a child position in the flipper; a layout
     * missing from the flipper keeps position 0.
     */
    private final int[] mLayoutId;
    protected final ViewFlipper mFlipper;
    private Controls mActivePage;
    private AlertDialog mActiveDialog;
    private int mActiveBannerId,mActiveChannelId;
    private long mtShowBanner;
    
    public AdController(Activity owner, ViewFlipper MainFlipper) {
        mFlipper = MainFlipper;
        mLayoutId = new int[LOADING_LAYOUTS];
        int ctLayouts = mFlipper.getChildCount();
        // Child positions are found by view id, so the layouts may appear in any order inside the
        // flipper.
        for (int i = 0;i < ctLayouts;i++) {
            View layout = mFlipper.getChildAt(i);
            int id = layout.getId();
            if (id == R.id.fullscreen_main_loading_nobanner)
                mLayoutId[LAYOUT_NOBANNER] = i;
            else if (id == R.id.fullscreen_main_loading_banner_down)
                mLayoutId[LAYOUT_BANNER_DOWN] = i;
            else if (id == R.id.fullscreen_main_loading_banner_left)
                mLayoutId[LAYOUT_BANNER_LEFT] = i;
        }
        for (int i = 0;i < LOADING_LAYOUTS;i++) {
            final View layout = mFlipper.getChildAt(mLayoutId[i]);
            layout.setOnClickListener(null);
            Controls loadingPage = new Controls(layout);
            if (loadingPage.mBanner != null)
                loadingPage.mBanner.setOnClickListener(this);
        }
        Display display = owner.getWindowManager().getDefaultDisplay();
        // The width left for a side banner is the display width less two logo background widths,
        // since the shift doubles the dimension: a display 1280 px wide with a 200 px dimension
        // gives 880.
        mLeftBannerWidth = display.getWidth() - ((int)owner.getResources().getDimension(R.dimen.logo_background_width) << 1);
        mLeftBannerHeight = display.getHeight();
        Controls.mBitrateFormat = owner.getString(R.string.bitrate_format);
        mActiveBannerId = -1;        
    }
    
    public void showLoadingPage(VideoStream Stream, boolean lowQuality, boolean skipBanner) {
        int idLayout = LAYOUT_NOBANNER;
        Bitmap imgBanner = null; 
        if (!skipBanner) {
            Cursor cursor = AdProvider.queryBanner(mFlipper.getContext(),Stream.ChannelId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Bitmap banner = BitmapFactory.decodeFile(AdProvider.getUrl(cursor));
                    if (banner != null) {
                        mActiveBannerId = AdProvider.getRowId(cursor);
                        mActiveChannelId = Stream.ChannelId;
                        // Scales the banner to the full display height while keeping its aspect
                        // ratio, multiplying before dividing so integer math keeps precision. A
                        // 300x400 banner on a 720 px high display becomes 540 wide, which fits in
                        // 880 and goes left; a 1200x300 banner would need 2880 and is shown
                        // unscaled below instead.
                        int newBannerWidth = mLeftBannerHeight * banner.getWidth() / banner.getHeight();
                        if (newBannerWidth <= mLeftBannerWidth) {
                            imgBanner = Bitmap.createScaledBitmap(banner, newBannerWidth, mLeftBannerHeight, true);
                            // Only the scaled copy is kept, so the decoded original is released
                            // here, unless scaling kept its size and returned the original itself.
                            if (imgBanner != banner)
                                banner.recycle();
                            idLayout = LAYOUT_BANNER_LEFT;
                        }
                        else {
                            imgBanner = banner;
                            idLayout = LAYOUT_BANNER_DOWN;
                        }
                        // Start time for the shown duration passed to signalAction and to banner
                        // actions.
                        mtShowBanner = System.currentTimeMillis();
                    }
                }
                cursor.close();
            }
        }
        int pos = mLayoutId[idLayout];
        // The tag was set by the Controls constructor, so every mapped layout carries one.
        mActivePage =  (Controls)mFlipper.getChildAt(pos).getTag();
        mActivePage.show(Stream, lowQuality, imgBanner);
        mFlipper.setDisplayedChild(pos);
    }
    public void showBuffering(int percentage) {
        if (mActivePage != null)
            mActivePage.showBuffering(percentage);
    }
    public void finishLoadingPage() {
        // Reports only once per banner: the id goes back to -1, so a second call, or a call after
        // a page without a banner, sends nothing.
        if (mActivePage != null) {
            if (mActiveBannerId >= 0) {
                AdProvider.signalAction(mFlipper.getContext(), mActiveBannerId, mActiveChannelId, (int)(System.currentTimeMillis() - mtShowBanner));
                mActiveBannerId = -1;
                mActiveDialog = null;
            }
            mActivePage = null;
        }
    }
    public boolean IsWaiting() {
        return mActiveDialog != null;
    }
    public boolean isShown() {
        return mActivePage != null;
    }
    public void onClick(View v) {
        // With several actions the user picks one in a dialog, which keeps IsWaiting true until it
        // is dismissed; a single action runs at once, and no actions means nothing happens.
        if (mActiveBannerId >= 0) {
            // The flipper's context must be a TvActivity; it also becomes the dialog's owner.
            TvActivity ctx = (TvActivity)mFlipper.getContext();
            Cursor cursor = AdProvider.queryActions(ctx,mActiveBannerId);
            if (cursor != null) {
                ArrayAdapter<AdProvider.AdAction> adapter = new ArrayAdapter<AdProvider.AdAction>(ctx,android.R.layout.select_dialog_item);
                while (cursor.moveToNext())
                    adapter.add(new AdProvider.AdAction(ctx,cursor));
                cursor.close();
                if (adapter.getCount() > 1) {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx);
                    mActiveDialog = dlgBuilder.setAdapter(adapter, this).create();
                    mActiveDialog.setOnDismissListener(this);
                    mActiveDialog.setOwnerActivity(ctx);
                    mActiveDialog.show();
                }
                else if (adapter.getCount() > 0)
                    ExecuteAction(adapter.getItem(0));
            }
        }
    }
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Takes the picked action by its index in the dialog's list, which holds the adapter
            // built in onClick.
            ExecuteAction((AdProvider.AdAction)(mActiveDialog.getListView().getAdapter().getItem(which)));
        }
        catch (Throwable e) {}
    }
    /**
     * Clears the waiting state and calls onPrepared with a null player on the flipper's context,
     * which must implement MediaPlayer.OnPreparedListener.
     */
    public void onDismiss(DialogInterface dialog) {
        mActiveDialog = null;
        ((MediaPlayer.OnPreparedListener)mFlipper.getContext()).onPrepared(null);
    }
    private void ExecuteAction(AdProvider.AdAction Action) {
        // Passes the banner's channel and the milliseconds since the banner was shown, truncated
        // to int.
        Action.Execute(mActiveChannelId,(int)(System.currentTimeMillis() - mtShowBanner));
    }
    /**
     * Set once in the constructor from the display size; the height is the full display height
     * used for scaling side banners.
     */
    private final int mLeftBannerWidth;
    private final int mLeftBannerHeight;
}
