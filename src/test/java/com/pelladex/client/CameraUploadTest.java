/*
 * Runs camera upload end to end against the test server. A fake media store provider supplies
 * image rows whose files lie in the cache folder. The settings screen turns the feature on and
 * gets a target folder back from its picker, and a Wi-Fi connectivity broadcast wakes the upload.
 * The first test checks that only items added after setup reach the server and the app's node
 * rows. The second starts the observer job directly and checks that it reschedules itself and
 * leaves no thread running. Items have to be inserted before Wi-Fi is signalled, because the
 * waiting only ends once the upload has finished.
 */
package com.pelladex.client;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.activity.setting.SettingsActivity;
import com.pelladex.client.service.upload.CameraObserver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraUploadTest extends ServerTestCase {

    /**
     * Files URI of the external volume, whose authority is MediaStore.AUTHORITY, so addPhoto's
     * inserts reach the provider registered under that authority.
     */
    private static final Uri MEDIA = MediaStore.Files.getContentUri("external");

    /** Stands in for the system's media store: rows of camera items whose files lie in the cache folder. */
    public static class MediaProvider extends ContentProvider {

        /**
         * In-memory database that belongs to this provider instance, so each registered provider
         * starts with no rows; the table itself is created in onCreate.
         */
        private final SQLiteDatabase mDb = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // The column names are the ones MediaStore uses, and _data holds a real file path so
            // openFile can open the bytes behind a row.
            mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, "
                    + "mime_type TEXT, _size INTEGER, media_type INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() > 2) {
                selection = "_id = ?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return mDb.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Finds the file path through query's id branch and expects a row for the id; the
            // requested mode is ignored and the file is always opened read-only.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                c.moveToFirst();
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new SQLite row id to the collection URI, which yields an item URI that
            // query resolves back to the same row.
            return ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void uploadsNewCameraItemsIntoTheChosenFolder() throws IOException {
        // Registers the fake provider under the media authority so the app's media queries land
        // here, and grants read access to external storage so the app may read it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Added before the feature is turned on; the final absence check on the server proves such
        // existing items are skipped.
        addPhoto("old.jpg", "taken before");
        login("alice", "Alice-Secret-1");
        // Makes Wi-Fi the active network before camera upload is configured.
        wifiChange();

        // Settings: camera upload on, the folder Pictures chosen, existing items left out
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.onCameraUploadEnabled(true);
        // Turning the feature on starts the folder picker for a result; the test answers it with a
        // target_node_id extra instead of driving the picker.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        long pictures = mServer.findNode("/Team/Pictures").id;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("target_node_id", pictures));
        // Drains pending work so that the dialog asking about existing items is shown before it is
        // pressed.
        mSystem.run();
        // The negative button leaves the items that are already present out of the upload.
        press((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("camera_upload_existing_fragment"),
                AlertDialog.BUTTON_NEGATIVE);
        mSystem.run();
        assertEquals(pictures, mApplication.getSettings().getCameraUploadFolderId());
        // Setting up camera upload leaves a pending job whose content trigger is the external
        // images URI.
        JobInfo job = ((JobScheduler) mApplication.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, job.getTriggerContentUris()[0].getUri());

        // Two new camera items; Wi-Fi comes back, which wakes the camera upload
        addPhoto("cam-1.jpg", "first photo");
        addPhoto("cam-2.jpg", "second photo");
        // The new items exist before this broadcast, so the wake-up it causes sees them.
        wifiChange();

        // The upload starts 30 s after the wake-up
        assertTrue("timed out", mSystem.waitFor(() -> "Camera upload finished.".equals(notification()), 60000));
        assertEquals("first photo", new String(mServer.findNode("/Team/Pictures/cam-1.jpg").content, UTF_8));
        assertEquals("second photo", new String(mServer.findNode("/Team/Pictures/cam-2.jpg").content, UTF_8));
        assertNull(mServer.findNode("/Team/Pictures/old.jpg"));
        // Counts the app's own node rows with extension jpg under the chosen folder; two means
        // both new photos got rows and the old one did not.
        try (Cursor c = mApplication.getContentResolver().query(com.pelladex.client.data.PelladexProviderContract.Nodes.CONTENT_URI,
                new String[]{"name"}, "parent_id = ? AND extension = ?", new String[]{"" + pictures, "jpg"}, "name")) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void cameraJobLeavesNoThreadBehind() {
        // Snapshot of the live threads, so that the last wait can hold until every thread the job
        // started has gone.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Runs the job on a service instance built by Robolectric, with hand-made parameters in
        // which only the numeric argument 1 and the false flags are set.
        Robolectric.setupService(CameraObserver.class)
                .onStartJob(new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null));

        // The job schedules itself again a second later; then its thread ends
        JobScheduler scheduler = (JobScheduler) mApplication.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The reschedule shows up as a pending job under the same number that the first test
        // reads.
        waitFor(() -> scheduler.getPendingJob(1) != null);
        waitFor(() -> before.containsAll(Thread.getAllStackTraces().keySet()));
    }

    /** Wi-Fi (re)connects: the system's connectivity broadcast. */
    private void wifiChange() {
        // Marks the shadow connectivity manager as connected over Wi-Fi before the broadcast, so
        // receivers that check the active network see Wi-Fi.
        ConnectivityManager manager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Drains the work started by the broadcast before the caller continues.
        mSystem.run();
    }

    private void addPhoto(String name, String content) throws IOException {
        // The file is written first so that _size can take its real length; the row points at it
        // by absolute path for openFile.
        File file = new File(mApplication.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(UTF_8));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("mime_type", "image/jpeg");
        values.put("_size", file.length());
        values.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        mApplication.getContentResolver().insert(MEDIA, values);
    }

    private String notification() {
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification 2 and gives null while it is not posted; String.valueOf turns a
        // notification without text into the string "null".
        Notification notification = shadowOf(manager).getNotification(2);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
