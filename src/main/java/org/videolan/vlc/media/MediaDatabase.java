/*
 * Stores one row per scanned media in the SQLite file media.db, keyed by its location string, so
 * that tags survive between scans. getInstance lazily opens the single instance with the
 * application context. addMedia writes a row, getMedia and getMedias read rows back into
 * MediaWrapper objects through fromCursor, and removeMedia deletes one. Every instance method is
 * synchronized, so calls from a scan thread and from other threads run one at a time on the shared
 * connection.
 */
package org.videolan.vlc.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import fm.whistle.WhistleApplication;

import java.util.HashMap;

/**
 * The tags of every media the library scan found, kept in media.db so that a later scan parses
 * only new or changed files and posted paths can be turned back into media.
 */
public class MediaDatabase {
    private static final String TABLE = "media";
    private static MediaDatabase sInstance;
    /**
     * Opened once in the constructor and shared by every method; onCreate builds the table the
     * first time the file is created.
     */
    private final SQLiteDatabase mDb;

    private MediaDatabase(Context context) {
        mDb = new DatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Static synchronized, so two threads calling it at once cannot create two instances.
     */
    public static synchronized MediaDatabase getInstance() {
        if (sInstance == null)
            sInstance = new MediaDatabase(WhistleApplication.getAppContext());
        return sInstance;
    }

    public synchronized void addMedia(MediaWrapper media) {
        ContentValues values = new ContentValues();
        values.put("location", media.getLocation());
        // Holds the file's last-modified time; MediaLibrary.scan compares it with
        // File.lastModified to decide whether to parse the file again.
        values.put("time", media.getLastModified());
        values.put("length", media.getLength());
        // getTagTitle, not getTitle, so a missing tag stays null here and the file-name fallback
        // is worked out again after reading the row back.
        values.put("title", media.getTagTitle());
        values.put("artist", media.getArtist());
        values.put("album", media.getAlbum());
        values.put("genre", media.getGenre());
        values.put("artwork_url", media.getArtworkURL());
        // replace inserts or replaces, and location is the primary key, so adding a location twice
        // leaves one row holding the newer values.
        mDb.replace(TABLE, null, values);
    }

    /**
     * The stored media at this location, or null when the scan has not found it.
     */
    public synchronized MediaWrapper getMedia(Uri uri) {
        Cursor cursor = mDb.query(TABLE, null, "location=?", new String[]{uri.toString()},
                null, null, null);
        try {
            // The primary key allows at most one matching row; with none, moveToFirst is false and
            // null is returned.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            // Closed in finally, so the cursor is released even when fromCursor throws.
            cursor.close();
        }
    }

    /**
     * Every stored media by location.
     */
    public synchronized HashMap<String, MediaWrapper> getMedias() {
        HashMap<String, MediaWrapper> medias = new HashMap<String, MediaWrapper>();
        Cursor cursor = mDb.query(TABLE, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                MediaWrapper media = fromCursor(cursor);
                medias.put(media.getLocation(), media);
            }
        } finally {
            cursor.close();
        }
        return medias;
    }

    public synchronized void removeMedia(String location) {
        mDb.delete(TABLE, "location=?", new String[]{location});
    }

    private static MediaWrapper fromCursor(Cursor c) {
        // Columns are looked up by name, so their order in the table does not matter; the
        // constructor takes length before the tags and lastModified last.
        return new MediaWrapper(Uri.parse(c.getString(c.getColumnIndex("location"))),
                c.getLong(c.getColumnIndex("length")),
                c.getString(c.getColumnIndex("title")),
                c.getString(c.getColumnIndex("artist")),
                c.getString(c.getColumnIndex("album")),
                c.getString(c.getColumnIndex("genre")),
                c.getString(c.getColumnIndex("artwork_url")),
                c.getLong(c.getColumnIndex("time")));
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "media.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The location primary key is what lets addMedia's replace overwrite a row instead of
            // adding a second one.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (location TEXT PRIMARY KEY, "
                    + "time INTEGER, length INTEGER, title TEXT, artist TEXT, album TEXT, "
                    + "genre TEXT, artwork_url TEXT)");
        }

        /**
         * Empty, so raising the version number passed to the superclass keeps the existing table
         * as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
