package com.alvabex.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvabex.storage.database.param.DeleteParam;
import com.alvabex.storage.database.param.QueryParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One SQLite database holding the tables described by AbsDBTable subclasses. A table is created
 * the first time it is used; which rows an operation touches is set by the table's onQuery or
 * onDelete. Calls are serialized on this object and run on the calling thread.
 */
public class XiGuaDB {
    private static final String DB_NAME = "xigua.db";

    private static volatile XiGuaDB instance;

    private SQLiteDatabase database;

    private final Set<String> createdTables = new HashSet<>();

    private XiGuaDB() {
    }

    public static XiGuaDB inst() {
        if (instance == null) {
            synchronized (XiGuaDB.class) {
                if (instance == null) {
                    instance = new XiGuaDB();
                }
            }
        }
        return instance;
    }

    /**
     * The first row the table's onQuery selects, read by the table, or null when none matches. T
     * is the table's data type; it is left free so raw tables need no cast.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T query(Context context, AbsDBTable<?> table) {
        Cursor cursor = openQuery(context, table);
        try {
            if (cursor.moveToFirst()) {
                return (T) table.onReadData(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Every row the table's onQuery selects, in table order, as the table reads it (null rows included). */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> queryList(Context context, AbsDBTable<?> table) {
        Cursor cursor = openQuery(context, table);
        List<T> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                list.add((T) table.onReadData(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Removes the rows the table's onDelete selects; with no where clause set, every row. */
    public synchronized void delete(Context context, AbsDBTable<?> table) {
        SQLiteDatabase db = getDatabase(context, table);
        DeleteParam param = new DeleteParam();
        table.onDelete(param);
        db.delete(table.tableName, param.whereClause, param.whereArgs);
    }

    /** Adds one row per non-null item, filled by the table's onInsert, in one transaction. */
    public synchronized <T> void insertList(Context context, AbsDBTable<T> table, List<T> list) {
        SQLiteDatabase db = getDatabase(context, table);
        db.beginTransaction();
        try {
            for (T data : list) {
                if (data == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                table.onInsert(values, data);
                db.insert(table.tableName, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Cursor openQuery(Context context, AbsDBTable<?> table) {
        SQLiteDatabase db = getDatabase(context, table);
        QueryParam param = new QueryParam();
        table.onQuery(param);
        return db.query(table.tableName, null, param.selection, param.selectionArgs,
                null, null, null, param.limit);
    }

    private SQLiteDatabase getDatabase(Context context, AbsDBTable<?> table) {
        if (database == null) {
            database = context.getApplicationContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        }
        if (!createdTables.contains(table.tableName)) {
            table.onCreate(database);
            createdTables.add(table.tableName);
        }
        return database;
    }
}
