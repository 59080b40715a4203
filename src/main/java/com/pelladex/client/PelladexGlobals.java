/*
 * Keeps the sort method and the file filter chosen in the views in a private preferences file.
 * Each is stored as its enum constant name and read back through valueOf, and NAME and NONE are
 * returned while nothing is stored yet.
 */
package com.pelladex.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelladex.client.PelladexConstants.FileFilter;
import com.pelladex.client.PelladexConstants.SortMethod;

/**
 * View choices shared by the screens (sort method, file filter). They are kept in their own
 * preferences file, stored by enum name.
 */
public class PelladexGlobals {

    // Preference global keys
    private static final String GLOBAL_KEY_SORT_METHOD = "global_sort_method";
    private static final String GLOBAL_KEY_FILE_FILTER = "global_file_filter";

    private SharedPreferences mPreferences;

    public PelladexGlobals(PelladexApplication application) {
        mPreferences = application.getSharedPreferences(
                "com.roedlcloud.rdox_globals", Context.MODE_PRIVATE);
    }

    // Sort method
    public SortMethod getSortMethod() {
        // A stored name that no longer matches a SortMethod constant makes valueOf throw
        // IllegalArgumentException, so renaming constants breaks values that are already stored.
        return SortMethod.valueOf(mPreferences.getString(GLOBAL_KEY_SORT_METHOD,
                SortMethod.NAME.name()));
    }

    public void setSortMethod(SortMethod sortMethod) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(GLOBAL_KEY_SORT_METHOD, sortMethod.name());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next getter call already returns the new value.
        editor.apply();
    }

    // File filter
    public FileFilter getFileFilter() {
        return FileFilter.valueOf(mPreferences.getString(GLOBAL_KEY_FILE_FILTER,
                FileFilter.NONE.name()));
    }

    public void setFileFilter(FileFilter fileFilter) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(GLOBAL_KEY_FILE_FILTER, fileFilter.name());
        editor.apply();
    }

}
