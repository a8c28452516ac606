/*
 * Opens the app's SQLite database once and shares it: getInstance creates the single instance from
 * the application context, and the constructor stores the writable database in a static field that
 * getDb returns.
 */
package fm.whistle.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fm.whistle.WhistleApplication;

public final class WhistleDatabase {
    private static WhistleDatabase instance;
    private static SQLiteDatabase db;

    private WhistleDatabase(Context context) {
        db = new DatabaseHelper(context).getWritableDatabase();
    }

    public static synchronized WhistleDatabase getInstance() {
        if (instance == null) {
            instance = new WhistleDatabase(WhistleApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Returns null until getInstance has been called once, so callers must call getInstance first.
     */
    public static SQLiteDatabase getDb() {
        return db;
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "whistle.db", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Runs only when whistle.db is first created; it also seeds the 'favorite' list with
            // an empty title, a count of 0 and no list_json.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS media_list (id VARCHAR(200) PRIMARY KEY, title VARCHAR(500), list_json TEXT, count INT)");
            sqLiteDatabase.execSQL("INSERT INTO media_list (id, title, count) VALUES('favorite', '', 0)");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }
    }
}
