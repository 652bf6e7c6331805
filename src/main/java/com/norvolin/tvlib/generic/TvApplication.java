/*
 * Sets up app-wide configuration when the process starts and serves it to the rest of the library
 * through static getters. The constructor stores the instance in theApp. onCreate then runs
 * initConfig, which reads string, dimension and integer resources, device properties and phone
 * state into static fields, and after that starts synchronisation through Sync2.proceed. The
 * static getters simply read those fields, so they return nulls or zeros until initConfig has run.
 * The public non-static factory and hook methods (video streams, XML parser, sync agent, dialogs,
 * activity launches) give subclasses points to replace behaviour, and TvProvider2 builds its sync
 * agent through createSyncAgent.
 */
package com.norvolin.tvlib.generic;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.RegistrationPreferencesActivity;
import com.norvolin.tvlib.app.activity.EulaActivity;
import com.norvolin.tvlib.app.activity.MainScreenActivity;
import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.utils.ChannelsLogoCache;
import com.norvolin.tvlib.utils.ChannelsPreviewCache;
import com.norvolin.tvlib.utils.DeviceIdUtils;
import com.norvolin.tvlib.utils.PermissionUtil;
import com.norvolin.tvlib.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpHost;

public class TvApplication extends Application implements ThreadFactory {

    /**
     * Placeholders that expandTemplate replaces by position with platform, device, language,
     * storefront and revision, so this order must match the value array built there.
     */
    private static final String[] urlTemplates = { "$OS", "$DEV", "$LNG", "$SF", "$REV" };
    /**
     * Set in the constructor; every static preference and network helper dereferences it.
     */
    protected static TvApplication theApp;
    private static String pid;
    private static String platform;
    private static String storefront;
    private static String userAgent;
    private static String deviceModel;
    private static String deviceId;
    private static String language;
    private static String channelsUrl;
    private static String presyncChannelsUrl;
    private static String presyncWidth;
    private static String presyncHeight;
    private static String presyncLanguages;
    /**
     * Platform, "r", SDK level and the presync screen size; for example platform "android", SDK 19
     * and 480x800 give "androidr19_480x800". getDevice returns deviceModel, not this field.
     */
    private static String device;
    private static String authUrl;
    protected static boolean useAuthorization;
    protected static String syncUrl;
    protected static String settingsUrl;
    private static String advUrl;
    private static String allowedImsi;
    private static String msisdn;
    private static boolean only_3g;
    private static URL baseUrl;
    private static int iconWidth;
    private static int iconHeight;
    private static int timetableBegin;
    private static int timetableEnd;
    private static boolean H264Support;
    private static boolean showAds;

    private static ChannelsLogoCache logoCache;
    private static ChannelsPreviewCache previewCache;
    private static HttpHost proxy;
    private static ScheduledExecutorService backgroundExecutor;
    private static final String EXTRA_CHANNEL =  "com.norvolin.tv.extra.channel";
    /**
     * Channel id taken from the launch intent; 0 means no channel was requested.
     */
    protected int mChannelToStart;
    private SharedPreferences mSharedPrefs;
    private MenuActions mActions;
    /**
     * initConfig sets this to false; it is protected so a subclass can change it after initConfig.
     */
    protected static boolean useLiveStreams;

    public TvApplication() {
        theApp = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Configuration is loaded first so the static fields are filled before sync starts.
        initConfig();

        Sync2.proceed(this);
    }

    protected void initConfig() {
        // init shared preferences
        mSharedPrefs = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
        // load config values
        pid = getString(R.string.config_pid);
        platform = getString(R.string.config_platform);
        storefront = getString(R.string.config_storefront);
        language = Locale.getDefault().getLanguage();
        syncUrl = getString(R.string.config_sync_url);
        settingsUrl = getString(R.string.config_settings_url);
        advUrl = getString(R.string.config_adv_url);
        // init userAgent
        userAgent = String.format(getString(R.string.config_user_agent), Build.VERSION.RELEASE, (Locale.getDefault().getLanguage()+
                "-"+Locale.getDefault().getCountry()).toLowerCase(), Build.MODEL, Build.DISPLAY );
        // initialize presync globals
        presyncHeight = getString(R.string.config_presync_height);
        presyncWidth = getString(R.string.config_presync_width);
        // initialize platform, SDK revision and screen size
        String screenSize = new StringBuilder("_").append(presyncWidth).append("x").append(presyncHeight).toString();
        device = new StringBuilder(platform).append("r").append(Build.VERSION.SDK_INT).append(screenSize).toString();
        // initialize device model
        String encodedModel;
        try {
            // encodedModel is assigned inside the expression; if URL encoding throws, both it and
            // deviceModel fall back to the device string, so authUrl still gets a model value.
            deviceModel = new StringBuilder(encodedModel = StringUtils.urlEncode(android.os.Build.MODEL)).append(screenSize).toString();
        } catch (Throwable t) {
            encodedModel = device;
            deviceModel = device;
        }
        try {
            // A malformed base URL stops application start with a RuntimeException.
            baseUrl = new URL(getString(R.string.config_base_url));
        } catch (MalformedURLException e) {
            throw new RuntimeException("invalid baseUrl in config:", e);
        }
        channelsUrl = getString(R.string.config_channels_url);
        // The resource is a format string that receives the presync width and height.
        presyncChannelsUrl = getString(R.string.config_presync_channels_url, presyncWidth, presyncHeight);
        presyncLanguages = getString(R.string.config_presync_languages);
        // An empty language list becomes null, so getPresyncLanguages returns null rather than a
        // one-element array.
        if (TextUtils.isEmpty(presyncLanguages)) {
            presyncLanguages = null;
        }
        allowedImsi = getString(R.string.config_allowed_imsi);
        // Only the text "true", in any case, enables the flag; any other value leaves it false.
        only_3g = "true".equalsIgnoreCase(getString(R.string.config_only_3g));
        showAds = "true".equalsIgnoreCase(getString(R.string.config_showAds));
        // The line number is read only when the phone-state permission is held; otherwise msisdn
        // stays null.
        if (PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                msisdn = tm.getLine1Number();
            }
        }
        final Resources res = getResources();
        // getDimension returns pixels as a float; the cast truncates toward zero.
        iconWidth = (int) res.getDimension(R.dimen.logo_width);
        iconHeight = (int) res.getDimension(R.dimen.logo_height);
        timetableBegin = res.getInteger(R.integer.timetable_begin);
        timetableEnd = res.getInteger(R.integer.timetable_end);
        // init proxy
        String proxyUrl = getString(R.string.config_proxy);
        String proxyPort = getString(R.string.config_proxy_port);
        if (!TextUtils.isEmpty(proxyUrl)) {
            // A blank port defaults to 80; a port that is not a number throws
            // NumberFormatException out of initConfig.
            proxy = new HttpHost(proxyUrl, TextUtils.isEmpty(proxyPort) ? 80 : Integer.parseInt(proxyPort.trim()), "http");
        }
        try {
            // Fetched inside the try, so a failure here is also reported as an invalid authUrl.
            deviceId = DeviceIdUtils.getDeviceId(this);
            String auth = getString(R.string.config_auth_url);
            if (TextUtils.isEmpty(auth)) {
                authUrl = null;
            } else {
                // Fills the four placeholders; the model value is the URL-encoded model name, or
                // the device string after an encoding failure.
                authUrl = auth.replace("$DEVICEID", deviceId).replace("$DEVICEMODEL", encodedModel)
                        .replace("$LOCALE", language).replace("$SF", storefront);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException("invalid authUrl in config:", t);
        }
        H264Support = checkH264Support();
        useLiveStreams = false;
        // Passing this as the thread factory gives the executor's thread minimum priority through
        // newThread.
        backgroundExecutor = Executors.newSingleThreadScheduledExecutor(this);

        logoCache = new ChannelsLogoCache(this);
        previewCache = new ChannelsPreviewCache();
    }

    /**
     * Parallel to knownH264Support: entry i of this array pairs with entry i of that one, so both
     * must keep the same length.
     */
    private static final String[] knownDevices = new String[] { "marvel" };
    private static final boolean[] knownH264Support = { true };

    protected boolean checkH264Support() {
        // support for known device
        String device = Build.DEVICE.toLowerCase();
        if (!TextUtils.isEmpty(device)) {
            for (int i = 0; i < knownDevices.length; i++) {
                if (device.contains(knownDevices[i])) {
                    return knownH264Support[i];
                }
            }
        }
        // support for ARMv7
        boolean result = Build.CPU_ABI.equals("armeabi-v7a");
        if (!result) {
            // support for devices with high-density display
            final DisplayMetrics dm = new DisplayMetrics();
            final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            result = dm.densityDpi >= DisplayMetrics.DENSITY_HIGH;
        }
        return result;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Default-factory threads lowered to minimum priority so background work yields to the UI
        // thread.
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }

    /**
     * Returns the file opened in initConfig; it is null before initConfig runs.
     */
    public SharedPreferences getSharedPreferences() {
        return mSharedPrefs;
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getPreferenceString(String key) {
        return theApp.getSharedPreferences().getString(key, null);
    }

    public static int getPreferenceInt(String key, int defValue) {
        return theApp.getSharedPreferences().getInt(key, defValue);
    }

    /**
     * A null or empty value removes the key and returns null; commit writes synchronously before
     * returning.
     */
    public static String setPreferenceString(String key, String val) {
        SharedPreferences.Editor editor = theApp.getSharedPreferences().edit();
        if (val == null || TextUtils.isEmpty(val)) {
            editor.remove(key);
            val = null;
        } else {
            editor.putString(key, val);
        }
        editor.commit();
        return val;
    }

    public static int setPreferenceInt(String key, int val) {
        SharedPreferences.Editor editor = theApp.getSharedPreferences().edit();
        editor.putInt(key, val);
        editor.commit();
        return val;
    }

    public static String getPresyncFilename() {
        // For example 480 by 800 gives "sync_480x800.mp3".
        return String.format("sync_%sx%s.mp3", presyncWidth, presyncHeight);
    }

    public static String getPid() {
        return pid;
    }

    public static String getPlatform() {
        return platform;
    }

    public static String getStorefront() {
        return storefront;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static String getDevice() {
        return deviceModel;
    }

    public static String getDeviceId_2() {
        return deviceId;
    }

    public static String getLanguage() {
        return language;
    }

    /**
     * A sync package is used only when a non-empty sync URL is configured.
     */
    public static boolean useSyncPackage() {
        return !TextUtils.isEmpty(syncUrl);
    }

    /**
     * The given revision replaces "$REV"; the other placeholders come from the configuration.
     */
    public static String getSyncUrl(String revision) {
        return expandTemplate(syncUrl, revision);
    }

    public static boolean useChannelsXml() {
        // useAuthorization is not assigned in this class, so the result stays false unless a
        // subclass sets it.
        return useAuthorization && !TextUtils.isEmpty(channelsUrl);
    }

    public static String getChannelsUrl() {
        return expandTemplate(channelsUrl, null);
    }

    public static String getPresyncChannelsUrl() {
        return presyncChannelsUrl;
    }

    /**
     * An empty or null template gives null. Otherwise each placeholder is replaced: "$OS/$LNG"
     * with platform "android" and language "en" becomes "android/en".
     */
    private static String expandTemplate(String template, String rev) {
        String result;
        if (TextUtils.isEmpty(template)) {
            result = null;
        } else {
            String[] urlTemplateValues = { platform, device, language, storefront, rev };
            result = TextUtils.replace(template, urlTemplates, urlTemplateValues).toString();
        }
        return result;
    }

    public static String[] getPresyncLanguages() {
        // Lower-cases, then splits on commas with any spaces around them: "EN , de,fr" gives
        // ["en", "de", "fr"].
        return presyncLanguages == null? null : presyncLanguages.toLowerCase().split(" *, *");
    }

    public static String getAuthUrl() {
        return authUrl;
    }

    public static String getSettingsUrl() {
        return settingsUrl;
    }

    public static String getAdvUrl() {
        return advUrl;
    }

    public static String getAllowedImsi() {
        return allowedImsi;
    }

    public static String getMSISDN() {
        return msisdn;
    }

    public static boolean isOnly_3g() {
        return only_3g;
    }

    public static URL getBaseUrl() {
        return baseUrl;
    }

    public static int getIconWidth() { return iconWidth; }

    public static int getIconHeight() {
        return iconHeight;
    }

    public static int getTimetableBegin() { return timetableBegin; }

    public static int getTimetableEnd() {
        return timetableEnd;
    }

    public static ChannelsLogoCache getLogoCache() {
        return logoCache;
    }

    public static ChannelsPreviewCache getPreviewCache() { return previewCache; }

    public static ScheduledExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public static boolean isShowAds() {
        return showAds;
    }

    public static NetworkInfo getConnectedNetworkInfo() {
        final ConnectivityManager manager = (ConnectivityManager) theApp
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = manager.getActiveNetworkInfo();
        // Returns the active network only when it is both available and connected; otherwise null.
        return netInfo != null && netInfo.isAvailable()
                && netInfo.getState() == NetworkInfo.State.CONNECTED ? netInfo
                : null;
    }

    /**
     * With only_3g off, always true. With it on, true only when the connected network's type is 0,
     * an allowed IMSI prefix is configured and the subscriber id starts with it; no connection or
     * any other network type gives false.
     */
    public static boolean isOperatorAllowed() {
        boolean result = true;

        if (isOnly_3g()) {
            final NetworkInfo netInfo = getConnectedNetworkInfo();

            if (netInfo != null && netInfo.getType() == 0) {
                result = false;
                String allowed_imsi = getAllowedImsi();

                if (!TextUtils.isEmpty(allowed_imsi)) {
                    final TelephonyManager tm = (TelephonyManager) theApp
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        String IMSI = null;
                        try {
                            IMSI = tm.getSubscriberId();
                        } catch (SecurityException e) {
                            // Without the phone-state permission the operator is unknown, as
                            // with no subscriber id.
                        }
                        // Prefix match: allowed "12345" accepts subscriber id "123450000000000".
                        if (IMSI != null && IMSI.startsWith(allowed_imsi)) {
                            result = true;
                        }
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    public static boolean useStreamAuthorization() {
        return useAuthorization;
    }

    public static boolean isH264Support() {
        return H264Support;
    }

    public static boolean useHTTPLiveStreams() {
        return useLiveStreams;
    }

    public static TvApplication getInstance() {
        return theApp;
    }

    public HttpHost getProxy() {
        return proxy;
    }

    /**
     * Returns null here; a subclass can override this, like the two methods below, to supply
     * request parameters.
     */
    public Map<String, String> getSyncParams() {
        return null;
    }

    public Map<String, String> getChannelsParams() {
        return null;
    }

    public Map<String, String> getMRSSParams() {
        return null;
    }

    public VideoStream createVideoStream(Cursor channel, Cursor clip) {
        return new VideoStream(channel, clip);
    }

    /**
     * Returns no dialog unless a subclass overrides it; PrepareDialog below likewise does nothing.
     */
    public Dialog CreateDialog(final TvActivity ctx, final int id) {
        return null;
    }

    public void PrepareDialog(final TvActivity ctx, final int id, final Dialog dialog) {
    }

    public ChannelsXmlParser createChannelsXmlParser(final Context ctx, final String[] Languages) {
        return new ChannelsXmlParser(ctx, Languages);
    }

    /**
     * TvProvider2.onCreate calls this with its channel and cast providers and its single-thread
     * sync executor, so an override can supply a different Sync2.
     */
    public Sync2 createSyncAgent(final Context ctx, final ChannelProvider channelProvider, final CastProvider castProvider, final ExecutorService Host) {
        return new Sync2(ctx, channelProvider, castProvider, Host);
    }

    public void startMainActivity(final Context ctx) {
        ctx.startActivity(new Intent(ctx, MainScreenActivity.class));
    }

    public void startRegistrationActivity(final Context ctx, boolean fromMainScreen) {
        Intent intent = new Intent(ctx, RegistrationPreferencesActivity.class);
        // Tells the registration screen whether it was opened from the main screen.
        intent.putExtra("FROM_MAIN_SCREEN", fromMainScreen);
        ctx.startActivity(intent);
    }

    public boolean ReadyToSync() {
        // Sync is allowed only after the EULA has been accepted.
        return EulaActivity.isAccepted(this);
    }

    public boolean isShowRegistration() {
        // Registration is offered exactly when ads are enabled.
        return showAds;
    }

    public boolean isRegistered() {
        // Counts as registered when ads are off, or when the registration flow has finished.
        return !showAds || RegistrationPreferencesActivity.isRegistrationFinished(this);
    }

    public void processLaunchIntent(final Intent intent) {
        // Stays 0 when the intent has no channel extra.
        mChannelToStart = intent.getIntExtra(EXTRA_CHANNEL, 0);
    }

    public int getStartupChannelId() {
        return mChannelToStart;
    }

    public void resetStartupChannelId() {
        mChannelToStart = 0;
    }

    /**
     * Loads lazily; if Load fails, mActions stays null and the next call tries again.
     */
    public MenuActions getActions() {
        if (mActions == null) {
            MenuActions actions = new MenuActions();
            if (actions.Load(this)) {
                mActions = actions;
            }
        }
        return mActions;
    }

    public void setActions(final MenuActions actions) {
        // Kept in memory and persisted; actions must be non-null because Save is called on it.
        mActions = actions;
        actions.Save(this);
    }
}
