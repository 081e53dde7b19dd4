/*
 * Host stand-in, shared by the stand-ins for the phone's Telephony, Contacts and Email providers:
 * a ContentProvider over an in-memory SQLite database. Each subclass gives its tables and says
 * which table and rows a URI names; the callers' own selections run unchanged against them, and
 * every change notifies the URI it was made through.
 */
package com.samsung.map.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class SqliteProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** The rows a URI names: a table, a selection with its arguments, values an insert takes. */
    protected static class Target {
        final String table;
        final String where;
        final String[] args;
        final ContentValues defaults = new ContentValues();

        public Target(String table, String where, String... args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }
    }

    protected abstract String[] schema();

    protected abstract Target target(Uri uri);

    /** The URIs a change through uri notifies. */
    protected Uri[] notified(Uri uri) {
        return new Uri[] { uri };
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : schema())
            db.execSQL(table);
        return true;
    }

    private static String where(Target t, String selection) {
        if (t.where == null)
            return selection;
        return selection == null ? t.where : "(" + t.where + ") AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        ArrayList<String> all = new ArrayList<String>(Arrays.asList(t.args));
        if (selectionArgs != null)
            all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri);
        return db.query(t.table, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(t.defaults);
        row.putAll(values);
        long id = db.insert(t.table, null, row);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int n = db.update(t.table, values, where(t, selection), args(t, selectionArgs));
        changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int n = db.delete(t.table, where(t, selection), args(t, selectionArgs));
        changed(uri);
        return n;
    }

    private void changed(Uri uri) {
        for (Uri u : notified(uri))
            getContext().getContentResolver().notifyChange(u, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
