/*
 * Flattens one level of a JSON object into ContentValues and inserts it into the named local
 * table.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;

import com.melvovio.app.utils.database.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stores rows that come from the server.
 */
public class DatabaseWriter {

    public static void insert(String table, JSONObject object) {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            // JSON null becomes SQL NULL, found by identity with the JSONObject.NULL sentinel.
            if (value == JSONObject.NULL) {
                values.putNull(key);
            } else if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                values.put(key, String.valueOf(value));
            }
        }
        DatabaseHelper.insert(table, values);
    }
}
