/*
 * Tests opening files from the main screen. A tap downloads the file into the files folder under
 * its node id and then starts the viewer on a files-provider URI; a later tap opens the cached
 * copy. Encrypted files from Vault are decrypted on download, even when the response length is
 * unknown. Deleted nodes and altered ciphertext leave an error status, an error code and an error
 * dialog instead of a viewer. Clearing the cache in the settings empties the folder and resets the
 * download rows. uploadToVault creates the key pair once, uploads, and clears the cache, so that a
 * later tap really downloads.
 */
package com.pelladex.client;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pelladex.client.activity.setting.SettingsActivity;
import com.pelladex.client.data.FilesProviderContract;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.CacheService;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.service.upload.UploadService;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.client.view.DownloadDialogFragment;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.server.PelladexServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download and open from the main screen, its error paths, and clearing the cache in the settings. */
public class DownloadTest extends DirectoryTestCase {

    @Test
    public void downloadsAndOpensTextAndPdfThenFromCache() throws Exception {
        openDirectory("Team", "Docs");
        PelladexServer.ServerNode readme = mServer.findNode("/Team/Docs/readme.txt");

        tap("readme.txt");
        // Runs the pending fragment transaction so the progress dialog can be found by its tag.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(fragment("download_fragment"));
        Intent view = waitForStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FilesProviderContract.Downloads.buildUri(readme.id), view.getData());
        assertEquals("text/plain", view.getType());
        assertEquals("Hello from the server.\n", read(view));
        // The cached copy is named by the node id under files/downloads.
        assertTrue(new File(mApplication.getFilesDir(), "downloads/" + readme.id).isFile());
        // 5 is the status these tests wait for once a download has finished.
        assertEquals(5, downloadStatus(readme.id));

        tap("report.pdf");
        view = waitForStarted();
        assertEquals("application/pdf", view.getType());
        assertEquals(text(mServer.findNode("/Team/Docs/report.pdf").content), read(view));

        // Second tap: the cached copy opens at once, without a download
        readme.content = bytes("Changed on the server.\n");
        tap("readme.txt");
        // No service was started, so there was no new download.
        assertNull(shadowOf(mApplication).peekNextStartedService());
        assertEquals("Hello from the server.\n", read(waitForStarted()));
    }

    @Test
    public void downloadProgressCountsInTheUnitItShows() throws Exception {
        openDirectory();
        DownloadDialogFragment dialog = DownloadDialogFragment.newInstance();
        dialog.show(mActivity.getSupportFragmentManager(), "download_fragment");
        mActivity.getSupportFragmentManager().executePendingTransactions();
        TextView absolute = dialog.getDialog().findViewById(R.id.view_progress_absolute);
        // With a total of 5000 the progress stays in bytes.
        dialog.updateStart(5000);
        dialog.updateProgress(2500, 5000);
        assertEquals("2500/5000 B", absolute.getText().toString());
        dialog.updateStart(5000000);
        dialog.updateProgress(2500000, 5000000);
        // 2500000 / 1024 = 2441.4 and 5000000 / 1024 = 4882.8, shown as 2441 and 4882, so both
        // numbers are cut down to whole kilobytes rather than rounded.
        assertEquals("2441/4882 KB", absolute.getText().toString());
    }

    @Test
    public void downloadsEncryptedFileDecrypted() throws Exception {
        openDirectory();
        PelladexServer.ServerNode node = uploadToVault("secret.txt", "Vault secret.\n");
        // The server holds ciphertext, so the plain text only comes back through decryption in the
        // app.
        assertNotEquals("Vault secret.\n", text(node.content));

        tap("Vault");
        tap("secret.txt");
        assertEquals("Vault secret.\n", read(waitForStarted()));
    }

    @Test
    public void decryptsEncryptedFileSentWithoutLength() throws Exception {
        openDirectory();
        uploadToVault("chunked.txt", "Sent in chunks, with no length given.\n");
        // Each answer comes as a chunked one would, its length unknown
        ReflectionHelpers.setField(mApplication, "mOkHttpClient", mApplication.getHttpClient().newBuilder()
                .addNetworkInterceptor(chain -> {
                    okhttp3.Response response = chain.proceed(chain.request());
                    return response.newBuilder().body(ResponseBody.create(response.body().contentType(), -1,
                            response.body().source())).build();
                }).build());
        mApplication.reinitRetrofit();

        tap("Vault");
        tap("chunked.txt");
        assertEquals("Sent in chunks, with no length given.\n", read(waitForStarted()));
    }

    @Test
    public void refusesDeletedAndTamperedDownloads() throws Exception {
        // A node deleted on the server
        openDirectory("Team");
        PelladexServer.ServerNode notes = mServer.findNode("/Team/notes.txt");
        // The row must be listed before the server deletes the node, or the tap would have no row
        // to hit.
        waitFor(() -> position("notes.txt") >= 0);
        mServer.deleteNode(notes.id);
        tap("notes.txt");
        // The status changes to 6 once the download has stopped with an error code.
        waitFor(() -> downloadStatus(notes.id) == 6);
        assertEquals(PelladexResponseCode.SERVER_FILE_NOT_FOUND.getNumber(), downloadError(notes.id));
        assertEquals(getString(PelladexResponseCode.SERVER_FILE_NOT_FOUND), errorMessage());
        // No viewer is started for a failed download.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        ((DialogFragment) fragment("error_fragment")).dismiss();
        // Returns from Team to the top level, where the Vault row is tapped next.
        mActivity.onBackPressed();

        // An encrypted file whose content was changed fails the tag check
        PelladexServer.ServerNode node = uploadToVault("tampered.txt", "Sealed content.\n");
        // Flips the lowest bit of the first stored byte, which is enough to fail the tag check.
        node.content[0] ^= 1;
        tap("Vault");
        tap("tampered.txt");
        waitFor(() -> downloadStatus(node.id) == 6);
        assertEquals(PelladexResponseCode.CRYPTO_BAD_MAC.getNumber(), downloadError(node.id));
        assertEquals(getString(PelladexResponseCode.CRYPTO_BAD_MAC), errorMessage());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void clearCacheEmptiesDownloads() throws Exception {
        login("alice", "Alice-Secret-1");
        PelladexServer.ServerNode notes = mServer.findNode("/Team/notes.txt");
        // Starts the download service directly, without the main screen, so exactly one file lands
        // in the cache.
        mApplication.startService(new Intent(mApplication, DownloadService.class)
                .setAction(DownloadService.ACTION_DOWNLOAD).putExtra(DownloadService.EXTRA_NODE_ID, notes.id));
        waitFor(() -> downloadStatus(notes.id) == 5);
        File downloads = new File(mApplication.getFilesDir(), "downloads");
        assertEquals(1, downloads.list().length);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings_fragment");
        Preference size = fragment.findPreference(PelladexSettings.PREF_KEY_DOWNLOAD_CACHE_CURRENT_SIZE);
        // The size summary is the byte count of the one cached file followed by " B".
        assertEquals(notes.content.length + " B", size.getSummary().toString());
        Preference clear = fragment.findPreference(PelladexSettings.PREF_KEY_DOWNLOAD_CACHE_CLEAR);
        // Calls the click listener directly; run then shows the confirmation dialog, which the
        // positive button accepts.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        mSystem.run();
        press((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("clear_download_cache_fragment"),
                AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> downloads.list().length == 0);
        waitFor(() -> "0 B".equals(String.valueOf(size.getSummary())));
        // Clearing the cache also resets the download row, and column gives the same 0 with no row
        // at all.
        assertEquals(0, downloadStatus(notes.id));
    }

    // Helpers

    /** Sets up a key pair as the app does, then uploads a file into the encrypted room Vault. */
    private PelladexServer.ServerNode uploadToVault(String name, String content) throws IOException {
        // The key pair is made only on the first call, and the wait holds until the password is
        // stored.
        if (mApplication.getEncryptionPassword() == null) {
            mSystem.getService(UserAccountService.class).generateKeyPair("Vault-Secret-1");
            waitFor(() -> mApplication.getEncryptionPassword() != null);
        }
        // The file goes under files/uploads, which is where the Uploads URI built from its name
        // points.
        File file = new File(mApplication.getFilesDir(), "uploads/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(content));
        waitFor(() -> position("Vault") >= 0);
        ArrayList<String> uris = new ArrayList<>(Arrays.asList(FilesProviderContract.Uploads.buildUri(name).toString()));
        mApplication.startService(new Intent(mApplication, UploadService.class).setAction(UploadService.ACTION_UPLOAD)
                .putExtra(UploadService.EXTRA_UPLOAD_BATCH_ID, 7)
                .putExtra(UploadService.EXTRA_PARENT_NODE_ID, mServer.findNode("/Vault").id)
                .putStringArrayListExtra(UploadService.EXTRA_URIS, uris));
        PelladexServer.ServerNode[] node = new PelladexServer.ServerNode[1];
        // Waits for the node to exist on the server and for its download row to be finished,
        // before the cache is cleared.
        waitFor(() -> (node[0] = mServer.findNode("/Vault/" + name)) != null && downloadStatus(node[0].id) == 5);
        // The upload left a plain copy in the download cache: clear it, so a tap downloads
        mApplication.startService(new Intent(mApplication, CacheService.class).setAction(CacheService.ACTION_DELETE_CACHE));
        // Back at 0, so the next tap has to download and decrypt.
        waitFor(() -> downloadStatus(node[0].id) == 0);
        return node[0];
    }

    private String read(Intent intent) throws IOException {
        try (InputStream in = mApplication.getContentResolver().openInputStream(intent.getData())) {
            // Reads through the content URI the viewer intent carries, the same way the viewer app
            // would.
            return text(in.readAllBytes());
        }
    }

    private int downloadStatus(long id) {
        return column(PelladexProviderContract.Downloads.buildUri(id), "status");
    }

    private int downloadError(long id) {
        return column(PelladexProviderContract.Downloads.buildUri(id), "error_code");
    }

    private String getString(PelladexResponseCode code) {
        return mApplication.getString(code.getTextResId());
    }

    private Fragment fragment(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String errorMessage() {
        // The error dialog appears asynchronously; its message view holds the text for the
        // response code.
        waitFor(() -> fragment("error_fragment") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment("error_fragment")).getDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
