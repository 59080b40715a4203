/*
 * Shared base for tests that start on the main screen. openDirectory logs in, registers a viewer
 * app for content URIs and opens the directory activity, then taps down the given path. The list
 * helpers find rows by the name-plus-extension shown in the adapter's cursor, and they wait
 * because rows fill in asynchronously. waitForStarted and column let subclasses read the activity
 * the app started and an integer column from the app's provider.
 */
package com.pelladex.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;

import com.pelladex.client.activity.directory.DirectoryActivity;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that start on the main screen: opening it, tapping rows, the started activity. */
public abstract class DirectoryTestCase extends ServerTestCase {

    /**
     * Set by openDirectory; the list helpers read it, so they must not run before it.
     */
    protected DirectoryActivity mActivity;

    /** Logs in, opens the main screen with a viewer app present, and goes into the given rooms/folders. */
    protected void openDirectory(String... path) throws Exception {
        login("alice", "Alice-Secret-1");
        // Without an activity that accepts ACTION_VIEW for content URIs of any type, opening a
        // downloaded file would find no app to start.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("*/*");
        ComponentName viewer = new ComponentName("viewer", "viewer.View");
        shadowOf(mApplication.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(mApplication.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        for (String name : path) {
            tap(name);
        }
    }

    protected AbsListView list() {
        View l = mActivity.findViewById(R.id.list);
        // Whichever of list and grid is visible is the one that holds the rows.
        return (AbsListView) (l.getVisibility() == View.VISIBLE ? l : mActivity.findViewById(R.id.grid));
    }

    /** Position of the row showing the name (with extension), -1 while none does. */
    protected int position(String name) {
        AbsListView v = list();
        for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) v.getAdapter().getItem(i);
            // Column 2 is the name and column 3 the extension: a row with readme and txt matches
            // "readme.txt", and a row whose extension is null matches its bare name.
            if (c != null && name.equals(c.getString(2) + (c.getString(3) != null ? "." + c.getString(3) : ""))) {
                return i;
            }
        }
        return -1;
    }

    protected void tap(String name) {
        // The adapter fills asynchronously, so the row is looked up again after the wait before
        // the click.
        waitFor(() -> position(name) >= 0);
        int pos = position(name);
        list().performItemClick(null, pos, list().getAdapter().getItemId(pos));
    }

    protected Intent waitForStarted() {
        // One-element array, so the lambda can hand out the intent it took from the queue;
        // getNextStartedActivity removes each intent it returns.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(mActivity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** An int column of the app's row, 0 without a row. */
    protected int column(Uri uri, String column) {
        try (Cursor c = mApplication.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Gives 0 when the cursor is null or empty, so a missing row and a stored 0 read the
            // same.
            return c != null && c.moveToNext() ? c.getInt(0) : 0;
        }
    }
}
