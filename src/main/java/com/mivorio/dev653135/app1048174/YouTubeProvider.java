/*
 * Maps content uris directly onto two SQLite tables that are created when the database is first
 * opened. The first path segment is the table name, and an optional second segment selects a row
 * by _id. Each write goes through the helper's writable database and then notifies the uri, which
 * reaches cursors that query registered on that uri. Inserting a channel first looks up its link,
 * so repeated inserts of the same channel return the same row.
 */
package com.mivorio.dev653135.app1048174;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * Stores YouTubeContract's channels and videos in SQLite. A uri names a table
 * (content://AUTHORITY/videos) or one of its rows (content://AUTHORITY/channels/7).
 */
public class YouTubeProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        this.helper = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // next_link is the feed's next page, kept by YouTubeService for NEXT_PAGE.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY, title TEXT, link TEXT UNIQUE,"
                        + " last_update TEXT, next_link TEXT)");
                // The pair channel_id and video_id is unique, so inserting a video that is already
                // stored for its channel throws; callers update first and insert only when nothing
                // matched.
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, channel_id INTEGER, video_id TEXT,"
                        + " title TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT,"
                        + " UNIQUE (channel_id, video_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // A row uri such as channels/7 gives the segments channels and 7, and then replaces the
        // caller's selection and arguments with _id = 7.
        if (segments.size() > 1) {
            selection = "_id = ?";
            selectionArgs = new String[]{segments.get(1)};
        }
        Cursor cursor = this.helper.getReadableDatabase().query(segments.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the query's uri lets a later notifyChange on that same uri reach this
        // cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A channel whose link is stored already is left as it is, and its row's uri is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        SQLiteDatabase db = this.helper.getWritableDatabase();
        if (table.equals("channels")) {
            try (Cursor cursor = db.query(table, new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")}, null, null, null)) {
                // An existing channel returns its uri with no insert and no change notification.
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
            }
        }
        // insertOrThrow throws SQLException when a constraint fails, where insert would return -1
        // instead.
        long id = db.insertOrThrow(table, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = this.helper.getWritableDatabase().update(uri.getPathSegments().get(0), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = this.helper.getWritableDatabase().delete(uri.getPathSegments().get(0), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
