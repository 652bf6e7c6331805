/*
 * Application for the free variant. It initialises the Vdopia SDK, supplies this variant's main
 * activity, channel parser, video stream and sync agent, and keeps cookies and a sync marker in
 * preferences. Cookies stored by the parser through setCookies are added to the sync parameters in
 * initConfig. A marker written after each completed usual sync is what showPreAppBanner checks.
 * showRedirect opens a url in WebViewActivity at most once per process.
 */
package com.norvolin.tv.digivivefree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.norvolin.tv.digivive.DigiviveSync;
import com.norvolin.tv.digivive.DigiviveTvApplication;
import com.norvolin.tvlib.app.activity.WebViewActivity;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.CastProvider;
import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.generic.ChannelsXmlParser;
import com.norvolin.tvlib.generic.Sync2;
import com.norvolin.tvlib.generic.TvApplication;
import com.vdopia.android.preroll.VDO;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.xml.sax.SAXException;

public class DigiviveFreeTvApplication extends DigiviveTvApplication {
	/**
	 * Negative state carried by the parser's redirect exception and compared in
	 * DigiviveFreeMainActivity.handleStateChange.
	 */
	public final static int	SYNC_STATE_REDIRECT	= -3;

	private final static String	STR_COOKIES	= "cookies";
	private final static String	STR_SYNC	= "sync";

	private boolean	mShowRedirectView;
	private boolean mPreAppBanner;

	public static DigiviveFreeTvApplication getInstance() {
		return (DigiviveFreeTvApplication) theApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		VDO.initialize("YOUR_VDOPIA_APP_ID", this);
	}

	@Override
	protected void initConfig() {
		super.initConfig();

		// Only a non-empty stored value is sent, so before the first cookies element is parsed no
		// cookie parameter is added.
		String cookies = getPreferenceString(STR_COOKIES);
		if (!TextUtils.isEmpty(cookies)) { 
			mSyncParams.put(STR_COOKIES, cookies);
		}
	}

	@Override
	public void startMainActivity(Context ctx) {
		ctx.startActivity(new Intent(ctx, DigiviveFreeMainActivity.class));
	}

	@Override
	public ChannelsXmlParser createChannelsXmlParser(Context ctx, String[] Languages) {
		return new DigiviveFreeChannelsXmlParser(ctx, Languages);
	}

	@Override
	public VideoStream createVideoStream(Cursor channel, Cursor clip) {
		return new DigiviveFreeVideoStream(channel, clip);
	}

	@Override
	public Sync2 createSyncAgent(Context ctx, ChannelProvider channelProvider, CastProvider castProvider,  ExecutorService Host) {
		return new DigiviveSync(ctx, channelProvider, castProvider, Host) {

			@Override
			protected void doUsualSync(String[] KnownLanguages) throws IOException, SAXException {
				super.doUsualSync(KnownLanguages);
				// The marker is written only when super.doUsualSync returns without throwing.
				TvApplication.setPreferenceString(STR_SYNC, STR_SYNC);
			}
		};		
	}

	public void setCookies(String val) {
		setPreferenceString(STR_COOKIES, val);
	}

	public boolean showRedirect(Activity ctx, String url) {		
		boolean		shown = false;

		// mShowRedirectView is only ever set to true in this class, so after the first call every
		// later call returns false.
		if (!mShowRedirectView) {
			mShowRedirectView = true;			
			Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), ctx, WebViewActivity.class);
			BrowserIntent.putExtra(Intent.EXTRA_TITLE, true);
			// Request code -1 asks for no result, and the call returns whether the activity was
			// actually started.
			shown = ctx.startActivityIfNeeded(BrowserIntent, -1);
		}

		return shown;
	}

	public void showPreAppBanner(Activity ctx) {
		if (!mPreAppBanner) {
			// The flag turns on only once a completed sync has stored the marker, and then stays
			// on.
			if (STR_SYNC.equals(getPreferenceString(STR_SYNC))) {
				mPreAppBanner =  true;
			}		
		}
	}
}
