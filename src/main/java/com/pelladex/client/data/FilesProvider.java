package com.pelladex.client.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves files/uploads for writing (camera captures) and files/downloads for reading (viewers).
 * Only files are served; there are no rows, so callers fall back to the URI's last path segment
 * as the file name.
 */
public class FilesProvider extends ContentProvider {

    private static final String LOG_TAG = FilesProvider.class.getSimpleName();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // A decoded segment holding "/" would reach outside the two folders
        if (segments.size() != 2 || segments.get(1).contains("/")) {
            throw new FileNotFoundException("Unknown uri: " + uri);
        }

        String dirName = segments.get(0);
        File file = new File(new File(getContext().getFilesDir(), dirName), segments.get(1));
        Log.d(LOG_TAG, String.format("Opening '%s' (mode '%s').", file, mode));

        switch (dirName) {
            case FilesProviderContract.Uploads.PATH:
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            case FilesProviderContract.Downloads.PATH:
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            default:
                throw new FileNotFoundException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }

}
