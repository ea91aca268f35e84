// Stand-in for the phone's SMS inbox (content://sms, the device's own provider), for Robolectric, which
// has none: an in-memory SQLite table that runs the caller's selection, arguments and sort order.
// The tests and the README's start install it under the authority "sms".
package com.quadafen.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsInboxProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER)");
        return true;
    }

    // content://sms/inbox holds the received messages, type 1.
    private static String box(Uri uri, String selection) {
        if (!"inbox".equals(uri.getLastPathSegment())) return selection;
        return selection == null ? "type = 1" : "type = 1 AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("sms", projection, box(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("inbox".equals(uri.getLastPathSegment())) values.put("type", 1);
        return Uri.withAppendedPath(uri, Long.toString(db.insert("sms", null, values)));
    }

    // Neither the app nor the tests change stored messages.
    @Override
    public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override
    public String getType(Uri uri) { return null; }
}
