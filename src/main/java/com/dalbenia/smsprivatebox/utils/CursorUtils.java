/*
 * Reads one column of a cursor's current row by name, giving fixed values for a missing column
 * instead of throwing.
 */
package com.dalbenia.smsprivatebox.utils;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by name: 0 when the column is missing, and the text
 * "null" from getString for a missing column or a null value.
 */
public class CursorUtils {

    public static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // String.valueOf turns a null value into the text "null", so callers test with
        // equals("null") rather than comparing with null.
        return index < 0 ? "null" : String.valueOf(cursor.getString(index));
    }
}
