/*
 * Builds a device identifier and reports the active network type. getDeviceId takes the first
 * non-empty value among a stored id, ANDROID_ID, the Wi-Fi MAC address and the ro.serialno
 * property. It saves that value to the default shared preferences and returns its hash joined to a
 * hash of the IMEI.
 */
package com.norvolin.tvlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norvolin.tvlib.app.shared.IOHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DeviceIdUtils {
    private final static String DEVICE_ID = "device_id";

    /**
     * Marker for no id found; it is also saved when every source fails, so later calls search
     * again.
     */
    private final static String EMPTY = "empty";

    public static String getDeviceId(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String result = settings.getString(DEVICE_ID, EMPTY);

        if (result.equals(EMPTY)) {
            /* try to generate device id based on android_id */
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId))
                result = androidId;
        }

        if (result.equals(EMPTY)) {
            /* try to generate device id based on mac */
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // A null WifiInfo or an empty MAC leaves the marker in place, so the serial number is
            // tried next.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null)
                result = EMPTY;
            else
                result = wifiInfo.getMacAddress();
            if (TextUtils.isEmpty(result))
                result = EMPTY;
        }
        if (result.equals(EMPTY)) {
            /* try to generate device id based on serial */
            Process p = null;
            BufferedReader input = null;
            try {
                // Only the first output line is used, and an IOException leaves the marker
                // unchanged.
                p = Runtime.getRuntime().exec("getprop ro.serialno");
                input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String serial = input.readLine();
                if (!TextUtils.isEmpty(serial))
                    result = serial;
            } catch (IOException e) {
            } finally {
                IOHelper.closeSilent(input);
                if (p != null)
                    p.destroy();
            }
        }
        /* save device id */
        SharedPreferences.Editor settings_editor = settings.edit();
        // The raw id is saved on every call, so once a source succeeds, later calls return the
        // same id without querying it again.
        settings_editor.putString(DEVICE_ID, result);
        settings_editor.commit();

        /* combine the device id hash (or emulator marker) with the IMEI hash */
        if (result.equals(EMPTY)) {
            result = "emulator_" + getImeiHash(context);
        } else {
            // Example: an id whose hashCode is -42 gives 42_ followed by the IMEI hash; a null
            // IMEI hash is appended as the text null.
            result = String.valueOf(Math.abs(result.hashCode())) + "_" + getImeiHash(context);
        }
        return result;
    }

    private static String getImeiHash(Context context) {
        String s = null;

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the READ_PHONE_STATE permission or an IMEI, null is
        // returned.
        if (tm != null && PermissionUtil.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            String imei = tm.getDeviceId();
            if (imei != null)
                s = String.valueOf(Math.abs(imei.hashCode()));
        }

        return s;
    }
    
    public static String getConnectionType(Context mContext) 
    {
    	// Connection type is either not connected (o), connected via wifi (w) or connected via mobile network (m).
    	String connectionType = "o";
    	ConnectivityManager mgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

	  	if (mgr != null) {
	  		NetworkInfo netInfo = mgr.getActiveNetworkInfo();
	  		if (netInfo != null) {
	  			// A connected network of any other type, and any network not available or not yet
	  			// connected, leaves the result as o.
	  			if(netInfo.isAvailable() && netInfo.getState() == NetworkInfo.State.CONNECTED) {
	  				if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE){ 
	  					connectionType = "m"; 
	  				} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	  					connectionType = "w"; 
	  				}
	  			}
	  		}
	  	}
	  	return connectionType;
    }
}
