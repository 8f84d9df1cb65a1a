/*
 * Opens the filter-source database as one process-wide helper and creates its single table on the
 * first open.
 */
package com.mycompany.app.db.book;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The filter sources: _path is a list's URL or name, and _use = 1 enables it. The browser's filter
 * settings add the rows.
 */
public class DbBookFilter extends SQLiteOpenHelper {
    public static DbBookFilter instance;

    public DbBookFilter(Context context) {
        super(context, "DbBookFilter.db", null, 1);
    }

    /**
     * The helper keeps the application context rather than the caller's, because the static field
     * keeps it for the life of the process. Tests close the helper and set instance to null to get
     * a fresh one.
     */
    public static DbBookFilter getInstance(Context context) {
        if (instance == null) {
            synchronized (DbBookFilter.class) {
                if (instance == null) instance = new DbBookFilter(context.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns _id. Nothing stops two rows from having the same _path, so registering a
        // source twice stores it twice.
        db.execSQL("CREATE TABLE DbBookFilter_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _path TEXT, _use INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
