/*
 * The provider keeps the APN rows in an in-memory SQLite table. The preferred APN is held apart
 * from the table, as an _id string in mPreferred. register installs the provider under the
 * "telephony" authority and seeds the first row. The test helpers add, preferred and rows read and
 * write the table directly, without going through a ContentResolver.
 */
package com.norvolin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part: Robolectric has no telephony provider. An in-memory content://telephony/carriers as a device's
 * behaves: APN rows with _id, carriers/ID for one row, and carriers/preferapn, which gives the preferred row and
 * takes a new one as apn_id on update.
 */
public class CarriersProvider extends ContentProvider {

    private SQLiteDatabase mDb;
    /**
     * mPreferred holds the _id of the preferred row. Nothing checks that a row with that id
     * exists. volatile makes a value written on one thread visible to readers on other threads.
     */
    private volatile String mPreferred;

    /** Registers the provider with one preferred APN "Internet", the SIM's operator 26201 and a mobile network. */
    public static CarriersProvider register() {
        Context ctx = RuntimeEnvironment.getApplication();
        CarriersProvider carriers = Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        // In the fresh empty table this first insert gets _id 1, so the preferred id is "1".
        carriers.mPreferred = carriers.add("Internet", "internet", "26201");
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("26201");
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        return carriers;
    }

    public static void setNetwork(int type) {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** Adds an APN row; returns its _id. */
    public String add(String name, String apn, String numeric) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("apn", apn);
        values.put("numeric", numeric);
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert gives "-1".
        return String.valueOf(mDb.insert("carriers", null, values));
    }

    /** The columns' values of the preferred row, space separated. */
    public String preferred(String... columns) {
        return values(mDb.query("carriers", columns, "_id=?", new String[] { mPreferred }, null, null, null));
    }

    /** The columns' values of all rows, space separated, rows separated by commas. */
    public String rows(String... columns) {
        return values(mDb.query("carriers", columns, null, null, null, null, "_id"));
    }

    private static String values(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // A row's first column is preceded by a comma, except in the first row; every
                // later column is preceded by a space. For example, two rows give "Internet
                // internet,Other other". A null value appears as "null".
                sb.append(i == 0 ? (cursor.isFirst() ? "" : ",") : " ").append(cursor.getString(i));
            }
        }
        cursor.close();
        return sb.toString();
    }

    @Override
    public boolean onCreate() {
        // A null path creates an in-memory database, which disappears when the provider is set up
        // again.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, user TEXT, password TEXT,"
                + " proxy TEXT, port TEXT, numeric TEXT, mcc TEXT, mnc TEXT, type TEXT, authtype TEXT, current TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For preferapn the caller's selection is ignored and replaced with a lookup of the
        // preferred _id.
        if ("preferapn".equals(uri.getLastPathSegment())) {
            selection = "_id=?";
            selectionArgs = new String[] { mPreferred };
        }
        return mDb.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("carriers", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if ("preferapn".equals(uri.getLastPathSegment())) {
            // Any apn_id is taken as given and the table is left untouched.
            mPreferred = values.getAsString("apn_id");
            return 1;
        }
        // Outside preferapn the last path segment is used as the row id and the caller's selection
        // is ignored. So carriers/5 updates row 5, while plain carriers matches no row and returns
        // 0.
        return mDb.update("carriers", values, "_id=?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
