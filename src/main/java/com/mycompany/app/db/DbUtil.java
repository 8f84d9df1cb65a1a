/*
 * Wraps SQLiteDatabase.query without grouping or having, so callers pass only table, columns,
 * selection, arguments and order.
 */
package com.mycompany.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbUtil {
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }
}
