/*
 * Application class for the authorized build. It turns authorization on or off from a config
 * string, replaces the default sync and settings URLs with stored ones, and returns auth-aware
 * stream and channel-parser objects. It owns the single XML downloader that the tasks and
 * activities in this package share. Device parameters for requests are collected once and cached.
 */
package com.norvolin.tvlibauth;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.ChannelsXmlParser;
import com.norvolin.tvlib.generic.TvApplication;

import java.util.HashMap;
import java.util.Map;

public class TvApplicationUseAuth extends TvApplication
{
    private static final String PREF_SYNC_URL = "sync_url";
    private static final String PREF_SETTINGS_URL = "settings_url";
    
    /**
     * Static maps shared by the whole process; sync requests and channel requests both get
     * mSyncParams.
     */
    protected static HashMap<String, String> mSyncParams, mAuthParams;
    /**
     * A single downloader for the process. Activities find the task that launched them through
     * getActiveTask.
     */
    protected static final AuthXmlDownloader mAuthXmlDownloader = new AuthXmlDownloader();
    
    public static TvApplicationUseAuth getInstance()
    {
        return (TvApplicationUseAuth)TvApplication.theApp;
    }
    
    @Override
    protected void initConfig()
    {
        super.initConfig();
        // Only the text "true", in any letter case, turns authorization on.
        useAuthorization = "true".equalsIgnoreCase(getString(R.string.config_useAuthorization));
        
        // Stored URLs, when present, replace the values set by the base configuration.
        String syncUrl = getPreferenceString(PREF_SYNC_URL);
        if (syncUrl != null)
            TvApplication.syncUrl = syncUrl;
        
        String settingsUrl = getPreferenceString(PREF_SETTINGS_URL);
        if (settingsUrl != null)
            TvApplication.settingsUrl = settingsUrl;
    }
    
    @Override
    public VideoStream createVideoStream(Cursor channel, Cursor clip)
    {
        return new VideoStreamUseAuth(channel, clip);
    }
    
    @Override
    public ChannelsXmlParser createChannelsXmlParser(Context context, String[] Languages)
    {
        return new AuthChannelsXmlParser(context, Languages);
    }
    
    @Override
    public Map<String, String> getSyncParams()
    {
        return mSyncParams;
    }
    
    @Override
    public Map<String, String> getChannelsParams()
    {
        return mSyncParams;
    }
    
    public Map<String, String> getAuthParams()
    {
        // Built on the first call and cached. Keys whose values are empty are left out, so the map
        // can be empty.
        if (mAuthParams == null)
        {
            mAuthParams = new HashMap<String, String>(2);
            String strVal = getDeviceId_2();
            if (!TextUtils.isEmpty(strVal))
                mAuthParams.put("did", strVal);
            
            strVal = getMSISDN();
            if (!TextUtils.isEmpty(strVal))
                mAuthParams.put("m", strVal);
        }
        
        return mAuthParams;
    }
    
    public void processStreamXml(TvActivity parent, VideoStreamUseAuth stream)
    {
        // Requests the stream's playback URL. If a subscription list comes back instead,
        // VideoStreamSubscriptionsActivity shows it.
        new VideoStreamDownloadTask(mAuthXmlDownloader, parent, stream, VideoStreamSubscriptionsActivity.class).submit();
    }
    
    public static AuthXmlDownloader getXmlDownloader()
    {
        return mAuthXmlDownloader;
    }
    
    public static void setSyncUrl(String newUrl)
    {
        // The preference is written only when the URL changes, and the field takes the value that
        // setPreferenceString returns.
        if (!TextUtils.equals(syncUrl, newUrl))
            syncUrl = TvApplication.setPreferenceString(PREF_SYNC_URL, newUrl);
    }
    
    public static void setSettingsUrl(String newUrl)
    {
        if (!TextUtils.equals(settingsUrl, newUrl))
            settingsUrl = TvApplication.setPreferenceString(PREF_SETTINGS_URL, newUrl);
    }
}
