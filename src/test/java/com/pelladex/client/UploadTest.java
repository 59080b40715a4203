/*
 * Robolectric tests that upload files through DirectoryActivity's create sheet, then check the
 * result on the in-memory server, in the folder list, in the notification and in the uploads
 * table. Each test follows the same order. It logs in, opens a path by clicking list rows, and
 * taps a sheet row to capture the intent started for a result. It then answers that intent with
 * file: Uris written into the cache directory. The encrypted tests also need key pairs created
 * after login, and they read files back through DownloadService to compare plaintext.
 */
package com.pelladex.client;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.service.upload.UploadService;
import com.pelladex.client.service.upload.UploadTask;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.crypto.model.CryptoException;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.server.PelladexServer.ServerNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.crypto.modes.GCMBlockCipher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends ServerTestCase {

    @Test
    public void uploadsPickedFilesAndPhotoIntoTheFolder() throws IOException {
        login("alice", "Alice-Secret-1");
        DirectoryActivity activity = open("Team", "Docs");

        // Two files at once from the file picker
        Intent pick = chooseFromCreateSheet(activity, R.id.container_upload_file);
        // The file row asks for ACTION_GET_CONTENT, while the photo row below is checked for
        // ACTION_PICK.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Both files go into ClipData, not setData, so the result carries more than one Uri and
        // the activity must read every clip item.
        ClipData clip = ClipData.newRawUri(null, file("a.txt", "Alpha text.\n".getBytes(UTF_8)));
        clip.addItem(new ClipData.Item(file("b.txt", "Bravo text, longer.\n".getBytes(UTF_8))));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        // Idling the main looper runs the pending fragment transaction, so the upload dialog is
        // added before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(uploadDialog(activity).isAdded());

        waitFor(() -> names(activity).contains("a.txt") && names(activity).contains("b.txt"));
        assertEquals("Alpha text.\n", content("/Team/Docs/a.txt"));
        assertEquals("Bravo text, longer.\n", content("/Team/Docs/b.txt"));
        // The size is the byte count: "Alpha text.\n" is 5 + 1 + 5 + 1 = 12 bytes and "Bravo text,
        // longer.\n" is 5 + 1 + 5 + 1 + 7 + 1 = 20, each followed by " - ".
        assertTrue(row(activity, "a.txt").startsWith("12 B - "));
        assertTrue(row(activity, "b.txt").startsWith("20 B - "));
        waitFor(() -> uploadDialog(activity) == null);
        // Several files give a plural text, and the single photo gives "sky.png was uploaded."
        // under the same notification id 1, which replaces this one.
        assertEquals("The files were uploaded.", notification());

        // One photo from the gallery
        byte[] png = mServer.findNode("/Team/Pictures/blue.png").content;
        pick = chooseFromCreateSheet(activity, R.id.container_upload_photo);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A single pick comes back through setData, not ClipData.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("sky.png", png)));
        waitFor(() -> names(activity).contains("sky.png"));
        assertArrayEquals(png, mServer.findNode("/Team/Docs/sky.png").content);
        assertEquals("sky.png was uploaded.", notification());
    }

    @Test
    public void uploadsCameraCapture() throws IOException {
        login("alice", "Alice-Secret-1");
        DirectoryActivity activity = open("Team", "Pictures");
        byte[] png = mServer.findNode("/Team/Pictures/blue.png").content;
        // A fake camera activity is registered with an ACTION_IMAGE_CAPTURE filter in
        // CATEGORY_DEFAULT, so the shadow package manager can resolve the capture intent.
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        shadowOf(mApplication.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApplication.getPackageManager()).addIntentFilterForActivity(camera, filter);

        Intent capture = chooseFromCreateSheet(activity, R.id.container_use_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The activity chooses the output Uri itself, and the test plays the camera by writing the
        // PNG bytes there.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = mApplication.getContentResolver().openOutputStream(output)) {
            out.write(png);
        }
        // The result data is null, so the activity has to rely on the output Uri it sent, not on
        // the returned intent.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // The uploaded file keeps the name of the output Uri's last path segment.
        String name = output.getLastPathSegment();
        waitFor(() -> names(activity).contains(name));
        assertArrayEquals(png, mServer.findNode("/Team/Pictures/" + name).content);
        // The temporary capture is gone, its bytes are kept as the downloaded copy
        assertFalse(new File(mApplication.getFilesDir(), "uploads/" + name).exists());
    }

    @Test
    public void encryptedUploadStoresCiphertextAndGivesBobAFileKey() throws IOException {
        // Bob gets his key pair before Alice uploads, so he already has a public key when the file
        // is created and can be given a file key.
        login("bob", "Bob-Secret-1");
        generateKeyPair("Bob-Crypt-1");
        login("alice", "Alice-Secret-1");
        generateKeyPair("Alice-Crypt-1");
        DirectoryActivity activity = open("Vault");

        byte[] plain = "Secret plans for the vault.\n".getBytes(UTF_8);
        upload(activity, file("plans.txt", plain));
        waitFor(() -> names(activity).contains("plans.txt"));

        ServerNode node = mServer.findNode("/Vault/plans.txt");
        // Only inequality with the plaintext is checked, not the stored format.
        assertFalse(Arrays.equals(plain, node.content));
        // FileKeyCreatorService gives bob, who has a key pair, his own file key
        long bob = mServer.getUser("bob").id;
        waitFor(() -> node.fileKeys.containsKey(bob));
        // This first download runs as Alice, with her encryption password still set.
        assertArrayEquals(plain, download(node.id));

        login("bob", "Bob-Secret-1");
        // After logging in again, Bob's key pair password must be checked and set before the
        // download can use his own file key.
        mSystem.getService(UserAccountService.class).checkKeyPair("Bob-Crypt-1");
        waitFor(() -> "Bob-Crypt-1".equals(mApplication.getEncryptionPassword()));
        assertArrayEquals(plain, download(node.id));
    }

    @Test
    public void encryptedUploadOfAnEmptyFileDownloadsEmpty() throws IOException {
        login("alice", "Alice-Secret-1");
        generateKeyPair("Alice-Crypt-1");
        DirectoryActivity activity = open("Vault");

        // A zero-length file is the edge case: the download must give an empty array, not fail.
        upload(activity, file("empty.txt", new byte[0]));
        waitFor(() -> names(activity).contains("empty.txt"));
        assertArrayEquals(new byte[0], download(mServer.findNode("/Vault/empty.txt").id));
    }

    @Test
    public void cancelStopsTheRunningUpload() throws IOException {
        login("alice", "Alice-Secret-1");
        DirectoryActivity activity = open("Team", "Docs");
        // Status 4 is reached before the block ends, so the cancel is recorded while the request
        // is still held, and the file never lands on the server.
        synchronized (mServer) {
            // The server answers nothing while it is held, so the upload keeps running
            upload(activity, file("big.txt", new byte[100000]));
            waitFor(() -> upload(0) == 1);
            // The negative button of the upload dialog is what cancels the running upload here.
            press(uploadDialog(activity), AlertDialog.BUTTON_NEGATIVE);
            waitFor(() -> upload(0) == 4);
        }
        // The notification text ("was canceled") differs from the text the activity shows in its
        // own view ("canceled").
        waitFor(() -> "Upload of big.txt was canceled.".equals(notification()));
        assertTrue(shown(activity.getWindow().getDecorView(), "Upload of big.txt canceled."));
        assertNull(mServer.findNode("/Team/Docs/big.txt"));
    }

    @Test
    public void cancelBeforeTheTaskRunsStopsTheUpload() throws IOException {
        login("alice", "Alice-Secret-1");
        // The task is built by hand, bypassing the UI and the service queue, so cancelTask can run
        // before run is ever called.
        UploadTask task = new UploadTask(mSystem.getService(UploadService.class), mApplication, 1, 1, 1, 1,
                mServer.findNode("/Team/Docs").id, file("early.txt", "early".getBytes(UTF_8)), 1, "autorename", false);
        task.cancelTask();
        task.run();
        // Cancelling before run ends with the same status 4 as cancelling during the transfer.
        assertEquals(4, upload(0));
        assertNull(mServer.findNode("/Team/Docs/early.txt"));
    }

    @Test
    public void uploadRules() throws IOException {
        login("alice", "Alice-Secret-1");
        generateKeyPair("Alice-Crypt-1");
        DirectoryActivity activity = open("Team", "Docs");

        // A name in use gets a free one, the old file stays
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        upload(activity, file("readme.txt", "Second readme.\n".getBytes(UTF_8)));
        // "readme.txt" already exists on the server, so the new file gets " (1)" before its
        // extension: "readme (1).txt".
        waitFor(() -> names(activity).contains("readme (1).txt"));
        assertEquals("Hello from the server.\n", content("/Team/Docs/readme.txt"));
        assertEquals("Second readme.\n", content("/Team/Docs/readme (1).txt"));

        // An extension without a MIME type is sent without one
        upload(activity, file("data.zq9", "raw".getBytes(UTF_8)));
        waitFor(() -> names(activity).contains("data.zq9"));

        // Encryption that fails is reported as such
        ReflectionHelpers.setStaticField(CryptoWrapper.class, "sInstance", new CryptoWrapper() {
            @Override
            public GCMBlockCipher startEncryption(PlainFileKey fileKey) throws CryptoException {
                throw new CryptoException("test");
            }
        });
        try {
            DirectoryActivity vault = open("Vault");
            upload(vault, file("x.txt", "x".getBytes(UTF_8)));
            // The wait is for status 6, the state this test expects after the encryption failure.
            waitFor(() -> upload(0) == 6);
        } finally {
            // The field is reset in finally, so the failing instance does not leak into other
            // tests even when the wait above fails.
            ReflectionHelpers.setStaticField(CryptoWrapper.class, "sInstance", null);
        }
        // The error_code column holds the number of CRYPTO_ENCRYPTION_FAILED.
        assertEquals(PelladexResponseCode.CRYPTO_ENCRYPTION_FAILED.getNumber(), upload(1));
        assertNull(mServer.findNode("/Vault/x.txt"));
    }

    // __________________________________________________________
    // Helpers

    /** Builds the main screen and opens the named rooms and folders from the root, row by row. */
    private DirectoryActivity open(String... path) {
        // setup() takes the activity through create, start and resume before any row is looked
        // for.
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        for (String name : path) {
            // Each name is awaited because the list fills asynchronously, and the position is
            // found again after every click, since the list then shows the child folder.
            waitFor(() -> names(activity).contains(name));
            ListView list = activity.findViewById(R.id.list);
            int position = names(activity).indexOf(name);
            // The click passes a null view, with the position and the adapter's id for that
            // position.
            list.performItemClick(null, position, list.getAdapter().getItemId(position));
        }
        mSystem.run();
        return activity;
    }

    /** Taps the FAB and a row of the create sheet; returns the intent started for a result. */
    private Intent chooseFromCreateSheet(DirectoryActivity activity, int rowId) {
        // The permission is granted before every tap, so each test starts its pickers with it
        // already held.
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(activity, R.id.fab);
        mSystem.run();
        // If the FAB did not show the sheet under the tag "create_fragment", the lookup is null
        // and the next line throws.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("create_fragment");
        sheet.getDialog().findViewById(rowId).performClick();
        mSystem.run();
        // This takes the latest intent started for a result, and receiveResult needs that same
        // intent to match the request code.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * The upload goes through the file row and returns exactly one Uri as the result data.
     */
    private void upload(DirectoryActivity activity, Uri uri) {
        Intent pick = chooseFromCreateSheet(activity, R.id.container_upload_file);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static DialogFragment uploadDialog(DirectoryActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("upload_fragment");
    }

    private static List<String> names(DirectoryActivity activity) {
        List<String> names = new ArrayList<>();
        ListView list = activity.findViewById(R.id.list);
        // Null checks on the list and adapter make names return an empty list while loading, so
        // waitFor can keep polling.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (c != null) {
                // Columns 2 and 3 are joined with a dot, for example "readme" and "txt" give
                // "readme.txt"; a null column 3 gives just "readme".
                names.add(c.getString(2) + (c.getString(3) != null ? "." + c.getString(3) : ""));
            }
        }
        return names;
    }

    /** The information line (size and change) of a row. */
    private static String row(DirectoryActivity activity, String name) {
        ListView list = activity.findViewById(R.id.list);
        // A fresh row view is built for the named row's position; a missing name gives position
        // -1.
        View view = list.getAdapter().getView(names(activity).indexOf(name), null, list);
        return ((TextView) view.findViewById(R.id.view_information)).getText().toString();
    }

    /** True if the view or one inside it shows the text (e.g. a snackbar). */
    private static boolean shown(View view, String text) {
        // The search is depth first, a text view that matches exactly ends it, and otherwise the
        // search recurses into every child of a ViewGroup.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shown(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private String notification() {
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notification id 1 is read; if nothing was posted the result is null.
        Notification notification = shadowOf(manager).getNotification(1);
        // String.valueOf turns a missing EXTRA_TEXT into the text "null", not null.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Status (column 0) or error code (1) of the newest upload row. */
    private int upload(int column) {
        // With the sort "_id DESC" the first row is the newest upload; a null cursor or an empty
        // table gives -1.
        try (Cursor c = mApplication.getContentResolver().query(PelladexProviderContract.Uploads.CONTENT_URI,
                new String[]{"status", "error_code"}, null, null, "_id DESC")) {
            return c != null && c.moveToFirst() ? c.getInt(column) : -1;
        }
    }

    private void generateKeyPair(String password) {
        mSystem.getService(UserAccountService.class).generateKeyPair(password);
        // The key pair counts as ready only once the application holds this password as its
        // encryption password.
        waitFor(() -> password.equals(mApplication.getEncryptionPassword()));
    }

    /** Downloads the file anew through DownloadService and returns the cached bytes. */
    private byte[] download(long nodeId) throws IOException {
        // The old download row is deleted first, so DownloadService fetches and decrypts again
        // instead of reusing an earlier copy.
        mApplication.getContentResolver().delete(PelladexProviderContract.Downloads.buildUri(nodeId), null, null);
        mApplication.startService(new Intent(mApplication, DownloadService.class)
                .setAction(DownloadService.ACTION_DOWNLOAD).putExtra(DownloadService.EXTRA_NODE_ID, nodeId));
        waitFor(() -> {
            try (Cursor c = mApplication.getContentResolver().query(PelladexProviderContract.Downloads.buildUri(nodeId),
                    new String[]{"status"}, null, null, null)) {
                // Polling continues until the download row's status is 5.
                return c != null && c.moveToFirst() && c.getInt(0) == 5;
            }
        });
        // The bytes are read from filesDir/downloads/<nodeId>, the file the download finished
        // with.
        return Files.readAllBytes(new File(mApplication.getFilesDir(), "downloads/" + nodeId).toPath());
    }

    private Uri file(String name, byte[] bytes) throws IOException {
        // The file is written into the cache directory; writing the same name again overwrites it.
        File file = new File(mApplication.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private String content(String path) {
        // The server content is decoded as UTF-8; a missing node throws instead of giving null.
        return new String(mServer.findNode(path).content, UTF_8);
    }
}
