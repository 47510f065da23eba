/*
 * Holds one SQLite database, app.db, whose tables are created on first open from the statements in
 * the raw schema resource. Every static helper uses the shared db field. Reads build SQL and run
 * it through query, which returns each row as a ParamMap of its non-null columns as text; writes
 * take ContentValues. A DatabaseHelper must be constructed before any static helper runs, since
 * only the constructor sets db.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.ParamMap;
import com.melvovio.esx20198052.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The app's SQLite database, its schema from res/raw/schema.sql. A where clause ends in a column,
 * which is compared with the bound value.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static SQLiteDatabase db;
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, "app.db", null, 1);
        this.context = context;
        // Opening the database for writing here runs onCreate when the file is new, so the schema
        // exists before any helper queries it.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        InputStream in = context.getResources().openRawResource(R.raw.schema);
        // The \A delimiter makes Scanner return the whole resource as one token; because the text
        // is then split on semicolons, schema.sql may hold a semicolon only between statements.
        String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        for (String statement : sql.split(";")) {
            if (statement.trim().length() > 0) {
                database.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    private static String[] args(Object value) {
        // String.valueOf turns null into the text null, so a null value is bound as that text
        // rather than as SQL NULL.
        return new String[]{String.valueOf(value)};
    }

    public static ParamMap findOne(String table, String where, Object value) {
        return queryFirst(table, where, value, null);
    }

    public static List<ParamMap> findAll(String table) {
        return query("SELECT * FROM " + table, null);
    }

    public static List<ParamMap> findAll(String table, String where, Object value) {
        return query("SELECT * FROM " + table + " WHERE " + where + " = ?", args(value));
    }

    public static ParamMap queryFirst(String table, String where, Object value, String orderBy) {
        List<ParamMap> rows = query("SELECT * FROM " + table + " WHERE " + where + " = ?"
                + (orderBy == null ? "" : " ORDER BY " + orderBy) + " LIMIT 1", args(value));
        // Never returns null: with no match the caller gets an empty ParamMap, and its get with a
        // default then yields the default.
        return rows.isEmpty() ? new ParamMap() : rows.get(0);
    }

    public static int count(String table, String where, Object value) {
        return (int) DatabaseUtils.queryNumEntries(db, table, where + " = ?", args(value));
    }

    public static long insert(String table, ContentValues values) {
        // A row that clashes with an existing key replaces that row; the result is the new row id,
        // or -1 on failure.
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static int update(String table, ContentValues values, String where) {
        return db.update(table, values, where, null);
    }

    public static List<ParamMap> rawQuery(String sql) {
        return query(sql, null);
    }

    public static void clearCache() {
        SQLiteDatabase.releaseMemory();
    }

    private static List<ParamMap> query(String sql, String[] args) {
        List<ParamMap> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                ParamMap row = new ParamMap();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Null columns are left out, so hasKey reports them missing; getString returns
                    // every other value as text, so an integer 1 becomes "1".
                    if (!cursor.isNull(i)) {
                        row.values.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
