/*
 * Checks that logging out through the drawer clears the local session. That covers the token and
 * encryption password, both in memory and in their database tables. While the server is reachable,
 * the token must also be refused there afterwards. logOut drives the drawer item and the
 * confirmation dialog and returns the intent the main screen started. tokenWorks asks the server,
 * through the app's own service, whether a token is still accepted. rows counts a table through a
 * fresh DbHelper.
 */
package com.pelladex.client;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.activity.login.StartActivity;
import com.pelladex.client.data.DbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out: the drawer's Logout, its dialog and LogoutTask. */
public class LogoutTest extends ServerTestCase {

    @Test
    public void logoutEndsSessionHereAndOnServer() {
        login("alice", "Alice-Secret-1");
        // An encryption password is stored first so its removal can be checked.
        mApplication.storeEncryptionPassword("Vault-Pass-1");
        String token = mApplication.getCurrentAuthToken();
        assertTrue(tokenWorks(token));

        Intent next = logOut();

        // The server-side logout can finish after the local one, so the token is polled until the
        // server refuses it.
        waitFor(() -> !tokenWorks(token));
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertNull(mApplication.getTokenData());
        assertNull(mApplication.getEncryptionPassword());
        assertEquals(0, rows("auth_token"));
        assertEquals(0, rows("encryption_password"));
        // The start no longer skips to the main screen: it shows the start screen.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertFalse(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void logoutWithoutServerStillEndsLocalSession() {
        login("alice", "Alice-Secret-1");
        String token = mApplication.getCurrentAuthToken();
        // With the server stopped the remote logout cannot succeed, yet every local trace must
        // still be cleared.
        mServer.stop();

        Intent next = logOut();

        mSystem.settle(500);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertNull(mApplication.getTokenData());
        assertEquals(0, rows("auth_token"));
        // The stored password is dropped, while the auth data object itself remains.
        assertNull(mApplication.getAuthData().getPassword());
    }

    /** Chooses the drawer's Logout and confirms the dialog; returns the activity that then opens. */
    private Intent logOut() {
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        NavigationView nav = directory.findViewById(R.id.container_drawer_nav);
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        mSystem.run();
        DialogFragment dialog = (DialogFragment) directory.getSupportFragmentManager().findFragmentByTag("logout_fragment");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        mSystem.run();
        assertTrue(directory.isFinishing());
        return shadowOf(directory).getNextStartedActivity();
    }

    private boolean tokenWorks(String token) {
        try {
            return mApplication.getPelladexService().checkLogin(token).execute().isSuccessful();
        } catch (IOException e) {
            // A network failure fails the test rather than counting as a refused token.
            throw new IllegalStateException(e);
        }
    }

    private long rows(String table) {
        // A new helper is opened and closed on each call, so the count reflects the table as it is
        // now.
        SQLiteDatabase db = new DbHelper(mApplication).getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return count;
    }
}
