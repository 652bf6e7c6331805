/*
 * Application subclass that supplies this app's parser, sync agent, video stream and main
 * activity, and owns the custom APN. The parser stores the APN and the sync agent applies it.
 * restoreDefaultApn undoes it, called either from the main activity's exit or from the
 * uncaught-exception handler installed when the APN is applied. The class also gathers device
 * parameters, returned as the MRSS parameters, and picks a proxy from the preferred APN on mobile
 * networks.
 */
package com.norvolin.tv.digivive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.CastProvider;
import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.generic.ChannelsXmlParser;
import com.norvolin.tvlib.generic.Sync2;
import com.norvolin.tvlibauth.TvApplicationUseAuth;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpHost;

public class DigiviveTvApplication extends TvApplicationUseAuth implements Thread.UncaughtExceptionHandler {
    private static final String LOW_QUALITY = "LOW_QUALITY";

    /**
     * Read from resources in initConfig; static so that DigiviveSync can query it through
     * waitForChannelsXml().
     */
    private static boolean mWaitForChannelsXml;

    private Apn mCustomApn;
    /**
     * Handler that was installed before this one; uncaughtException forwards to it after restoring
     * the APN.
     */
    private Thread.UncaughtExceptionHandler mDefUEH;

    public static DigiviveTvApplication getInstance() {
        return (DigiviveTvApplication) theApp;
    }

    @Override
    protected void initConfig() {
        super.initConfig();

        // Values are added only when available, so every key except device_model may be absent.
        mSyncParams = new HashMap<String, String>(3);

        String value = getDeviceId_2();
        if (!TextUtils.isEmpty(value)) {
            mSyncParams.put("DeviceId", value);
        }

        //we do not insist on ("MSISDN", value) but try it
        value = getMSISDN();
        if (!TextUtils.isEmpty(value)) {
            mSyncParams.put("MSISDN", value);
        }

        mSyncParams.put("device_model", Build.DEVICE + '_' + Build.PRODUCT);

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (!TextUtils.isEmpty(pi.versionName)) {
                mSyncParams.put("Version", pi.versionName);
            }
            if (pi.versionCode > 0) {
                mSyncParams.put("Build", Integer.toString(pi.versionCode));
            }
        } catch (Throwable ignored) {
        }

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String id = tm.getDeviceId();
                // Only ids longer than 8 characters are used, e.g. a 15-digit id contributes its
                // first 8 digits.
                if (!TextUtils.isEmpty(id) && id.length() > 8) {
                    //the first 8 digits of the device id form the TAC
                    mSyncParams.put("TacCode", id.substring(0, 8));
                }
            }
        } catch (Throwable ignored) {
        }

        String waitForChannelsXml = getString(R.string.config_waitForChannelsXml);
        // Any value other than "true", case ignored, disables waiting.
        mWaitForChannelsXml = "true".equalsIgnoreCase(waitForChannelsXml);

        //enable low quality by default
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is written only when the key is absent, so a value stored later is never
        // overwritten.
        if (!prefs.contains(LOW_QUALITY)) {
            prefs.edit().putBoolean(LOW_QUALITY, true).commit();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Restore first so a crash does not leave the custom APN preferred, then let the previous
        // handler proceed as usual.
        restoreDefaultApn();
        mDefUEH.uncaughtException(thread, throwable);
    }

    @Override
    public VideoStream createVideoStream(Cursor channel, Cursor clip) {
        return new DigiviveVideoStream(channel, clip);
    }

    @Override
    public void startMainActivity(Context ctx) {
        ctx.startActivity(new Intent(ctx, DigiviveMainActivity.class));
    }

    @Override
    protected boolean checkH264Support() {
        boolean supported = true;
        // Non-armeabi-v7a devices count as supporting H.264 only when the display's longer side is
        // at least 800 pixels, e.g. 480x854 passes and 320x480 does not.
        if (!Build.CPU_ABI.equals("armeabi-v7a")) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            supported = Math.max(display.getWidth(), display.getHeight()) >= 800;
        }
        return supported;
    }

    @Override
    public ChannelsXmlParser createChannelsXmlParser(Context ctx, String[] Languages) {
        return new DigiviveChannelsXmlParser(ctx, Languages);
    }

    @Override
    public Sync2 createSyncAgent(Context ctx,
                                        ChannelProvider channelProvider,
                                        CastProvider castProvider,
                                        ExecutorService Host) {
        return new DigiviveSync(ctx, channelProvider, castProvider, Host);
    }

    @Override
    public HttpHost getProxy() {
        // A proxy from the base class wins; the APN proxy is consulted only on a mobile
        // connection.
        HttpHost proxy = super.getProxy();
        if (proxy == null) {
            NetworkInfo netInfo = getConnectedNetworkInfo();
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                proxy = Apn.getPreferredProxy();
            }
        }
        return proxy;
    }

    @Override
    public Map<String, String> getMRSSParams() {
        return mSyncParams;
    }

    public static boolean waitForChannelsXml() {
        return mWaitForChannelsXml;
    }

    public void setCustomApn(Apn apn) {
        // The first APN handed in wins, and later ones are ignored.
        if (mCustomApn == null) {
            mCustomApn = apn;
        }
    }

    public boolean applyCustomApn() {
        // The exception handler is installed only when set() actually switched the APN, so a crash
        // after the switch restores it.
        if (mCustomApn != null && mCustomApn.set()) {
            mDefUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            return true;
        }
        return false;
    }

    /**
     * Apn.restore does nothing when no switch is pending, so repeated calls have no further
     * effect.
     */
    public void restoreDefaultApn() {
        if (mCustomApn != null) {
            mCustomApn.restore();
        }
    }

}
