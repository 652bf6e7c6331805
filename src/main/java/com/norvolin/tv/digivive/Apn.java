/*
 * Switches the device's preferred mobile APN to one described by XML attributes, and can switch it
 * back. The constructor fills a field array from the attributes. set() then adds the MCC/MNC from
 * the SIM, or from the current preferred APN when no SIM operator is reported. It finds or inserts
 * a carriers row with the same name, rewrites that row if its fields differ, and makes it
 * preferred while remembering the previous preferred id. restore() puts that remembered id back,
 * so it only has an effect after a set() that switched. getPreferredProxy() reads the proxy of
 * whichever APN is currently preferred.
 */
package com.norvolin.tv.digivive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.norvolin.tvlib.generic.TvApplication;

import org.apache.http.HttpHost;
import org.xml.sax.Attributes;

public class Apn {
    public static final String ELEMENT_APN = "apn";

    private static final Uri APN_URI = Uri.parse("content://telephony/carriers");
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    private static final String COLUMN_APN_ID = "apn_id";
    private static final String MCC = "mcc";
    private static final String MNC = "mnc";
    private static final String NUMERIC = "numeric";
    private static final String NAME = "name";
    private static final String PORT = "port";
    private static final String PROXY = "proxy";
    private static final String PASSWORD = "password";

    private static final String VAL_STAR = "*";
    private static final String VAL_0 = "0";
    private static final String VAL_1 = "1";

    /**
     * Attribute names read from the XML element; entry i fills mData[i], so their order must match
     * the first six entries of FIELD_NAME.
     */
    private static final String[] XML_ATTR = new String[]{
            NAME,
            "apn",
            "username",
            PASSWORD,
            "proxy_host",
            "proxy_port"};
    /**
     * Column names of the carriers table, parallel to mData: indexes 6-8 are filled by setMcc and
     * 9-11 get constructor defaults. Insert, update and comparison all walk this array by index.
     */
    private static final String[] FIELD_NAME = new String[]{
            NAME,
            "apn",
            "user",
            PASSWORD,
            PROXY,
            PORT,
            NUMERIC,
            MCC,
            MNC,
            "type",
            "authtype",
            "current"};

    /**
     * Id of the preferred APN before set() changed it; while non-null it blocks another set(), and
     * restore() clears it after putting it back.
     */
    private String mOriginalApnId;
    private final String[] mData = new String[FIELD_NAME.length];

    public Apn(Attributes attr) {
        //set default values
        mData[9] = VAL_STAR;
        mData[10] = VAL_0;
        mData[11] = VAL_1;

        for (int i = 0; i < XML_ATTR.length; i++) {
            // An attribute missing from the element yields null, which later goes into the row as
            // a null value.
            mData[i] = attr.getValue(XML_ATTR[i]);
            Log.v("Apn.Apn", XML_ATTR[i] + "= " + mData[i]);
        }
    }

    /**
     * Returns true only when a different APN was made preferred. It returns false when already
     * applied, when the name is empty, when the named APN is already preferred, or on any
     * exception.
     */
    public boolean set() {
        if (mOriginalApnId != null) {
            return false;
        }

        if (TextUtils.isEmpty(mData[0])) {
            return false;
        }

        try {
            Log.v("Apn.set", ">> " + mData[0]);

            //we use mcc & mnc of current SIM to identify the APN
            String numeric = null;
            TelephonyManager tm = (TelephonyManager) TvApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                numeric = tm.getSimOperator();
                Log.v("Apn.set", "getSimOperator= " + numeric);
                // The operator string is MCC followed by MNC, e.g. "31026" gives mcc "310" and mnc
                // "26". A string shorter than three characters throws, is caught below, and set()
                // returns false.
                if (!TextUtils.isEmpty(numeric)) {
                    // Country MCC
                    String numericMcc = numeric.substring(0, 3);
                    // Operator MNC
                    String numericMnc = numeric.substring(3);
                    setMcc(numeric, numericMcc, numericMnc);
                }
            }

            String defaultApnId = null;
            // Read the current preferred APN before changing anything, because its id is what
            // restore() later puts back.
            ContentValues defaultApn = queryValues(PREFERRED_APN_URI, null, null);
            if (defaultApn != null) {
                defaultApnId = defaultApn.getAsString(BaseColumns._ID);
                Log.v("Apn.set", "defaultApnId=" + defaultApnId);

                // Without a SIM operator, the row copies the numeric, mcc and mnc of the preferred
                // APN, so it carries that APN's operator codes.
                if (TextUtils.isEmpty(numeric)) {
                    //setup mcc by default APN when there was no SIM
                    setMcc(defaultApn.getAsString(NUMERIC),
                            defaultApn.getAsString(MCC),
                            defaultApn.getAsString(MNC));
                }
            }

            ContentResolver contentResolver = TvApplication.getInstance().getContentResolver();
            String customApnId;
            String where = NAME + "=?";
            // APNs are matched by name only, and the first matching row is used.
            ContentValues customApn = queryValues(APN_URI, where, new String[]{mData[0]});
            if (customApn == null) {
                //insert new APN with name given
                ContentValues newApn = new ContentValues(FIELD_NAME.length);
                for (int i = 0; i < FIELD_NAME.length; i++) {
                    newApn.put(FIELD_NAME[i], mData[i]);
                }
                Uri newApnUri = contentResolver.insert(APN_URI, newApn);

                Log.v("Apn.set", "insert new APN:" + newApnUri);
                // The new row's id is the last path segment of the returned URI; if insert returns
                // null this throws and is caught.
                customApnId = newApnUri.getLastPathSegment();
            } else {
                // Only rewrite the row when some field differs. mData is copied over the queried
                // values, so columns outside FIELD_NAME keep their queried strings.
                if (!ApnIsEqual(customApn)) {
                    //update existing APN with name given
                    for (int i = 0; i < FIELD_NAME.length; i++) {
                        customApn.put(FIELD_NAME[i], mData[i]);
                    }
                    Uri customUri = Uri.withAppendedPath(APN_URI, customApn.getAsString(BaseColumns._ID));
                    contentResolver.update(customUri, customApn, null, null);
                    Log.v("Apn.set", "update: " + customUri);
                }
                customApnId = customApn.getAsString(BaseColumns._ID);

                //no need to change default APN when it is the same
                if (defaultApn != null && TextUtils.equals(defaultApnId, customApnId)) {
                    Log.v("Apn.set", "Custom == Preferred, nothing to do!");
                    return false;
                }
            }

            Log.v("Apn.set", "customApnId=" + customApnId);
            if (!TextUtils.isEmpty(customApnId)) {
                setPreferred(customApnId);
                // Remember the old preferred id only after the switch. It may be null when no
                // preferred APN existed, in which case restore() skips.
                mOriginalApnId = defaultApnId;
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            Log.v("Apn.set", "<<");
        }
        return false;
    }

    public void restore() {
        // The id is cleared only when setPreferred did not throw, so a failed restore can be
        // retried by a later call.
        if (!TextUtils.isEmpty(mOriginalApnId)) {
            try {
                Log.v("Apn.restore", ">> " + mOriginalApnId);
                setPreferred(mOriginalApnId);
                mOriginalApnId = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Log.v("Apn.restore", "<<");
    }

    /**
     * Returns null when no APN is preferred, when it has no proxy host, or when the query fails.
     */
    public static HttpHost getPreferredProxy() {
        try {
            Log.v("Apn.getPreferredProxy", ">>");

            ContentValues defaultApn = queryValues(PREFERRED_APN_URI, null, null);
            if (defaultApn == null) {
                Log.v("Apn.getPreferredProxy", "no preferred APN found!");
                return null;
            }

            String proxyHost = defaultApn.getAsString(PROXY);
            if (TextUtils.isEmpty(proxyHost)) {
                return null;
            }

            Integer proxyPort = defaultApn.getAsInteger(PORT);
            // A missing or non-positive port falls back to 80, e.g. port "0" gives the proxy host
            // on port 80.
            if (proxyPort == null || proxyPort <= 0) {
                proxyPort = 80;
            }
            return new HttpHost(proxyHost, proxyPort, "http");
        } finally {
            Log.v("Apn.getPreferredProxy", "<<");
        }
    }

    /**
     * Writes the operator codes into indexes 6-8, matching NUMERIC, MCC and MNC in FIELD_NAME.
     */
    private void setMcc(String numeric, String mcc, String mnc) {
        Log.v("Apn.setMcc", "numeric='" + numeric + "'; mcc=" + mcc + "; mnc=" + mnc);
        mData[6] = numeric;
        mData[7] = mcc;
        mData[8] = mnc;
    }

    /**
     * Compares every FIELD_NAME column as strings and treats null and empty as equal, so an unset
     * attribute matches an empty stored column.
     */
    private boolean ApnIsEqual(ContentValues other) {
        for (int i = 0; i < FIELD_NAME.length; i++) {
            String val1 = mData[i];
            String val2 = other.getAsString(FIELD_NAME[i]);
            if (TextUtils.isEmpty(val1) && TextUtils.isEmpty(val2)) {
                continue;
            }
            if (!TextUtils.equals(val1, val2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes the row with this id the preferred APN by writing the id into the apn_id column at the
     * preferapn URI.
     */
    private static void setPreferred(String id) {
        ContentValues setApn = new ContentValues(1);
        setApn.put(COLUMN_APN_ID, id);
        TvApplication.getInstance().getContentResolver().update(PREFERRED_APN_URI, setApn, null, null);
        Log.v("Apn.setPreferred", "set to:" + id);
    }

    /**
     * Copies every column of the first matching row into ContentValues as strings. Returns null
     * when there is no row or the query throws, which includes a null cursor. An opened cursor is
     * closed in every case.
     */
    private static ContentValues queryValues(Uri uri, String where, String[] whereArgs) {
        Log.v("Apn.queryValues", ">> " + uri);

        Cursor cursor = null;

        try {
            ContentResolver contentResolver = TvApplication.getInstance().getContentResolver();
            cursor = contentResolver.query(uri, null, where, whereArgs, null);
            if (!cursor.moveToFirst()) {
                return null;
            }
            String[] strCol = cursor.getColumnNames();
            ContentValues values = new ContentValues(strCol.length);
            for (int i = 0; i < strCol.length; i++) {
                String val = cursor.getString(i);
                values.put(strCol[i], val);
                Log.v("Apn.queryValues", strCol[i] + "= " + val);
            }
            return values;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
