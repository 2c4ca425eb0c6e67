/*
 * Stand-in for Android's contacts, call-log and blocked-number providers, which Robolectric lacks.
 * Backed by an in-memory SQLite database, it serves what the app uses: com.android.contacts
 * (data/phones, contacts/<id>, phone_lookup/<number>), call_log (calls) and com.android.blockednumber
 * (blocked, with the can-block and unblock calls, open only to the default dialer as on Android).
 */
package app.calvenix.nativedialertest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;

import org.robolectric.Robolectric;

public class PhoneProviders extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the three providers with the app's content resolver. */
    public static void register() {
        Robolectric.setupContentProvider(PhoneProviders.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProviders.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProviders.class, BlockedNumberContract.AUTHORITY);
    }

    @Override public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, starred INTEGER DEFAULT 0)");
                d.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, type INTEGER, date INTEGER, duration INTEGER DEFAULT 0, subscription_id TEXT)");
                d.execSQL("CREATE TABLE blocked (_id INTEGER PRIMARY KEY, original_number TEXT, e164_number TEXT)");
            }
            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) { }
        }.getWritableDatabase();
        return true;
    }

    /** The table a URI names. */
    private String table(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        switch (uri.getAuthority() + "/" + first) {
            // contacts/<id> here reads and writes the phone rows of that contact, one row per
            // number, whereas Android's contacts table holds one row per contact.
            case ContactsContract.AUTHORITY + "/data": case ContactsContract.AUTHORITY + "/contacts": return "phones";
            case CallLog.AUTHORITY + "/calls": return "calls";
            case BlockedNumberContract.AUTHORITY + "/blocked": requireDialer(); return "blocked";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** contacts/<id> is limited to that contact, with the id bound as a parameter. */
    private static boolean oneContact(Uri uri) { return "contacts".equals(uri.getPathSegments().get(0)); }

    private static String where(Uri uri, String selection) {
        return oneContact(uri) ? DatabaseUtils.concatenateWhere("contact_id = ?", selection) : selection;
    }

    private static String[] args(Uri uri, String[] args) {
        if (!oneContact(uri)) return args;
        String[] own = {uri.getLastPathSegment()};
        return args == null ? own : DatabaseUtils.appendSelectionArgs(own, args);
    }

    private boolean isDialer() {
        TelecomManager telecom = getContext().getSystemService(TelecomManager.class);
        return getContext().getPackageName().equals(telecom.getDefaultDialerPackage());
    }

    private void requireDialer() {
        if (!isDialer()) throw new SecurityException("Caller must be the default dialer");
    }

    private void changed(Uri uri) { getContext().getContentResolver().notifyChange(uri, null); }

    private static String digits(String number) { return number == null ? "" : number.replaceAll("[^0-9]", ""); }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A row matches only when its digits equal the looked-up digits exactly, after non-digits
        // are dropped, while Android's lookup matches numbers more loosely, for example with or
        // without a country code; only the display name column comes back.
        if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
            String wanted = digits(uri.getLastPathSegment());
            MatrixCursor names = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            try (Cursor c = db.query("phones", new String[]{"display_name", "data1"}, null, null, null, null, null)) {
                while (c.moveToNext()) if (!wanted.isEmpty() && wanted.equals(digits(c.getString(1)))) names.addRow(new Object[]{c.getString(0)});
            }
            return names;
        }
        return db.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        changed(uri);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int rows = db.update(table(uri), values, where(uri, selection), args(uri, args));
        changed(uri);
        return rows;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        int rows = db.delete(table(uri), where(uri, selection), args(uri, args));
        changed(uri);
        return rows;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (BlockedNumberContract.METHOD_CAN_CURRENT_USER_BLOCK_NUMBERS.equals(method)) {
            result.putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, isDialer());
        } else if (BlockedNumberContract.METHOD_UNBLOCK.equals(method)) {
            requireDialer();
            result.putInt(BlockedNumberContract.RES_NUM_ROWS_DELETED,
                    db.delete("blocked", "original_number = ?", new String[]{arg}));
            changed(BlockedNumberContract.BlockedNumbers.CONTENT_URI);
        }
        return result;
    }

    /**
     * Gives null for every URI in this stub, where Android's providers report a MIME type for the
     * URIs they serve.
     */
    @Override public String getType(Uri uri) { return null; }
}
