/*
 * Wraps ContentResolver access to content: URIs given as strings. getSizeTime queries the first
 * row and reads its size and last-modified columns where present; the two open methods parse the
 * string and open a stream in the requested direction.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Access to content: URIs through the ContentResolver.
 */
public class MediaFileFunctions {
    /**
     * -1 marks a value the provider doesn't report.
     */
    public static class SizeTime {
        public long size = -1;
        public long lastModified = -1;
    }

    /**
     * Returns null when the URI can't be queried; unknown values stay -1.
     */
    public static SizeTime getSizeTime(Context context, String uri) {
        Cursor cursor = null;
        try {
            // A null projection asks for every column, so both wanted columns are found if the
            // provider has them.
            cursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
            // A null cursor or an empty result both give null.
            if (cursor == null || !cursor.moveToFirst())
                return null;
            SizeTime st = new SizeTime();
            // getColumnIndex returns -1 for a missing column, which leaves the field at -1.
            int index = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (index >= 0 && !cursor.isNull(index))
                st.size = cursor.getLong(index);
            index = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
            if (index >= 0 && !cursor.isNull(index))
                st.lastModified = cursor.getLong(index);
            return st;
        } catch (Exception e) {
            return null;
        } finally {
            // The cursor is closed on every path, including both early returns.
            if (cursor != null)
                cursor.close();
        }
    }

    public static InputStream openInputStream(Context context, String uri) throws FileNotFoundException {
        // Unlike the output side, a URI that can't be opened throws here.
        return context.getContentResolver().openInputStream(Uri.parse(uri));
    }

    /**
     * Mode "wa" appends, "wt" truncates; null when the URI can't be opened.
     */
    public static OutputStream openOutputStream(Context context, String uri, String mode) {
        try {
            // Any exception is turned into null, so callers must check for it.
            return context.getContentResolver().openOutputStream(Uri.parse(uri), mode);
        } catch (Exception e) {
            return null;
        }
    }
}
