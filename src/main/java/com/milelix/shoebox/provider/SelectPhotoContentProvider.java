/*
 * Serves app files through FileProvider for reading only: files always open in read mode, insert,
 * update and delete throw, and every type is reported as JPEG. A query that asks only for the
 * MediaStore orientation column gets a one-row cursor holding 0 instead of reaching FileProvider.
 */
package com.milelix.shoebox.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;

import java.io.FileNotFoundException;

/**
 * Read-only file provider for selected photos that also answers orientation queries.
 */
public class SelectPhotoContentProvider extends FileProvider {

    /**
     * Returns the content provider authority from the string resources.
     *
     * @param context Used to read the resource.
     * @return The content provider authority.
     */
    public static String getAuthority(Context context) {
        return AppUtils.getStringRes(context, R.string.select_photo_content_provider_authority);
    }

    /**
     * Whatever mode the caller asks for, the file is opened with "r", so a write request still
     * gets a read-only descriptor.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Everything is read-only.
        return super.openFile(uri, "r");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // FileProvider.query answers only display name and size columns, so the orientation column
        // is handled here first.
        if (isOrientationQuery(projection)) {
            return orientationCursor();
        }

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        if (isOrientationQuery(projection)) {
            return orientationCursor();
        }

        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    private static boolean isOrientationQuery(String[] projection) {
        // Matches only a projection of exactly one column, the orientation; a null projection or
        // extra columns go to FileProvider.
        return projection != null && projection.length == 1 && MediaStore.Images.ImageColumns.ORIENTATION.equals(projection[0]);
    }

    private static Cursor orientationCursor() {
        final String[] columns = {MediaStore.Images.ImageColumns.ORIENTATION};
        // Every file reports 0 degrees, so callers apply no rotation.
        final Object[] values = {0}; //0 degrees

        final MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every uri, regardless of the file's actual format.
        return "image/jpeg";
    }
}
