/*
 * Tests encryption setup as reached from the info bar that appears inside the encrypted room
 * Vault. openSetupFromVault opens the main screen, enters Vault, presses the info bar's button and
 * builds the setup activity from the intent that was started. Without a key pair on the server the
 * setup asks for a new password: two different entries are refused, and matching ones store a key
 * pair on the server and the password in the app. Once the local password is removed and the user
 * logs in again, setup asks for the existing password and accepts only the one the key pair was
 * made with.
 */
package com.pelladex.client;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.pelladex.client.activity.crypto.EncryptEnterPasswordFragment;
import com.pelladex.client.activity.crypto.EncryptSetPasswordFragment;
import com.pelladex.client.activity.crypto.EncryptSetupActivity;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.service.user.AuthService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Encryption setup, from the info bar of the encrypted room Vault on the main screen.
 */
public class EncryptionSetupTest extends ServerTestCase {

    // Opens the main screen, goes into Vault and taps the info bar's button
    private EncryptSetupActivity openSetupFromVault() {
        DirectoryActivity main = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        AbsListView list = main.findViewById(R.id.list);
        // Rows load asynchronously, so the test waits for Vault before tapping it.
        waitFor(() -> position(list, "Vault") >= 0);
        int pos = position(list, "Vault");
        list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
        // Entering Vault shows the info bar, whose button opens the setup.
        waitFor(() -> main.findViewById(R.id.container_info).getVisibility() == View.VISIBLE);

        click(main, R.id.button_info_action);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EncryptSetupActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent that was actually started, so any extras it carries reach the
        // setup.
        EncryptSetupActivity setup = Robolectric.buildActivity(EncryptSetupActivity.class, intent).setup().get();
        mSystem.run();
        return setup;
    }

    private static int position(AbsListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            // Only the name column is compared, which is enough for rooms such as Vault that have
            // no extension.
            if (row != null && name.equals(row.getString(2))) {
                return i;
            }
        }
        return -1;
    }

    private static Fragment content(EncryptSetupActivity activity) {
        // Whichever step fragment the setup currently shows.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    @Test
    public void setPasswordThenEnterIt() {
        // The server data (password rules) as the login screen fetches it, then the login
        mSystem.getService(AuthService.class).fetchServerData(mServer.getUrl());
        waitFor(() -> mApplication.getServerData() != null);
        login("alice", "Alice-Secret-1");

        // Set: two different entries are refused, then a key pair is stored under the password
        EncryptSetupActivity setup = openSetupFromVault();
        assertTrue(content(setup) instanceof EncryptSetPasswordFragment);
        type(setup, R.id.view_password_1, "Enc-Secret-1");
        type(setup, R.id.view_password_2, "Enc-Secret-2");
        click(setup, R.id.button);
        // The mismatch is reported on the second field, and the server still holds no key pair.
        assertEquals(setup.getString(R.string.encrypt_error_compare_passwords), error(setup, R.id.view_password_2));
        assertNull(mServer.getUser("alice").keyPair);
        type(setup, R.id.view_password_2, "Enc-Secret-1");
        click(setup, R.id.button);
        Fragment fragment = content(setup);
        // The confirmation dialog sits in the step fragment's child manager and appears
        // asynchronously.
        waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("info_fragment") != null);
        press((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("info_fragment"),
                AlertDialog.BUTTON_POSITIVE);
        mSystem.run();
        assertTrue(setup.isFinishing());
        assertNotNull(mServer.getUser("alice").keyPair);
        assertEquals("Enc-Secret-1", mApplication.getEncryptionPassword());

        // Enter, after a new login without the password: a wrong one is refused, the right one
        // opens the server's key pair and is stored
        mApplication.removeEncryptionPassword();
        login("alice", "Alice-Secret-1");
        EncryptSetupActivity enter = openSetupFromVault();
        assertTrue(content(enter) instanceof EncryptEnterPasswordFragment);
        type(enter, R.id.view_password, "Enc-Wrong-1");
        click(enter, R.id.button);
        // The wrong password is rejected asynchronously, so the test waits for the error, and
        // nothing is stored meanwhile.
        waitFor(() -> error(enter, R.id.view_password) != null);
        assertNull(mApplication.getEncryptionPassword());
        type(enter, R.id.view_password, "Enc-Secret-1");
        click(enter, R.id.button);
        waitFor(enter::isFinishing);
        assertEquals("Enc-Secret-1", mApplication.getEncryptionPassword());
    }
}
