/*
 * Serves cached team-share JSON files to other apps as read-only content. lookup checks the
 * authority, a single UUID-shaped path segment and that the cache file exists. getType, query and
 * openFile all go through lookup, so a URI that fails any check gets no type, an empty cursor, or
 * FileNotFoundException. Inserts, updates and deletes always throw UnsupportedOperationException.
 */
package com.rennoto.films;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class BookingShareProvider extends ContentProvider {
    private File lookup(Uri uri) {
        if (!(getContext().getPackageName() + ".bookingfiles").equals(uri.getAuthority())) return null;
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1) return null;
        String id = uri.getLastPathSegment();
        // The lowercase UUID pattern allows no slashes or dots, so the resolved file always sits
        // directly inside team-shares.
        if (id == null || !id.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) return null;
        File dir = new File(getContext().getCacheDir(), "team-shares");
        File file = new File(dir, id + ".json");
        return file.isFile() ? file : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return lookup(uri) == null ? null : "application/json";
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        // A null projection asks for the default OpenableColumns pair: display name and size.
        if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = lookup(uri);
        if (file == null) return cursor;
        Object[] row = new Object[columns.length];
        // Requested columns other than display name and size stay null in the single row.
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                // Only the first eight hex digits of the id are shown, e.g.
                // Studio-Join-1a2b3c4d.json.
                row[i] = "Studio-Join-" + uri.getLastPathSegment().substring(0, 8) + ".json";
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = lookup(uri);
        // Only the exact mode "r" is served; "w", "rw" and similar requests fail like a missing
        // file.
        if (!"r".equals(mode) || file == null) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
