/*
 * Exercises login from the launcher entry onward: changing the server, checking credentials,
 * keeping the stored session, renewing a rejected token silently, showing the forced-logout dialog
 * and running the once-a-day app update prompt. Activities are built directly with Robolectric.
 * Each started intent is read back from the shadow rather than launched, so tests compare the next
 * activity's class name and build it themselves when needed. launch resolves the launcher intent
 * through the package manager, so the launcher alias itself is checked, not only StartActivity. UI
 * actions alternate with mSystem.run, settle and waitFor, which poll for results that arrive
 * asynchronously.
 */
package com.pelladex.client;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.activity.login.ChangeServerFragment;
import com.pelladex.client.activity.login.StandardLoginActivity;
import com.pelladex.client.activity.login.StandardLoginFragment;
import com.pelladex.client.activity.login.StartActivity;
import com.pelladex.client.view.LogoutDialogFragment;
import com.pelladex.rest.PelladexResponseCode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, change server, log in, stay signed in and the update check, from the launcher on.
 */
public class LoginTest extends ServerTestCase {

    // The launcher alias's target activity, started with the launcher's intent
    private ActivityController<StartActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApplication.getPackageName());
        // The first launcher match must be the alias StartActivityDefault targeting StartActivity;
        // the test fails if the manifest's launcher entry changes.
        ActivityInfo info = mApplication.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        assertEquals(mApplication.getPackageName() + ".StartActivityDefault", info.name);
        assertEquals(StartActivity.class.getName(), info.targetActivity);
        // The intent is addressed to the alias's class name, so the activity receives what the
        // launcher would send.
        return Robolectric.buildActivity(StartActivity.class, intent.setClassName(mApplication, info.name));
    }

    private static Fragment top(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    private static String nextActivity(AppCompatActivity activity) {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the
        // following one or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent.getComponent().getClassName() : null;
    }

    // The shown forced-logout dialog with this message, or null
    private static DialogFragment logoutDialog(AppCompatActivity activity, String message) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments whose Dialog already exists are checked. Matching the message text
            // picks the right dialog when several are present.
            if (fragment instanceof LogoutDialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                TextView view = ((DialogFragment) fragment).getDialog().findViewById(android.R.id.message);
                if (view != null && message.equals(view.getText().toString())) {
                    return (DialogFragment) fragment;
                }
            }
        }
        return null;
    }

    @Test
    public void startShowsStartScreenThenLoginScreen() {
        StartActivity start = launch().setup().get();
        mSystem.run();

        assertEquals(View.VISIBLE, start.findViewById(R.id.button).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.container_register).getVisibility());
        click(start, R.id.button);
        assertEquals(StandardLoginActivity.class.getName(), nextActivity(start));
    }

    @Test
    public void changeServerAndLogIn() {
        // The stored server is set to an address on port 1; the login screen is then expected to
        // open on ChangeServerFragment.
        mApplication.getSettings().setServerName("http://127.0.0.1:1");
        StandardLoginActivity login = Robolectric.buildActivity(StandardLoginActivity.class).setup().get();
        mSystem.run();
        assertTrue(top(login) instanceof ChangeServerFragment);

        // Change server: a URL with a path is refused, the server's URL is taken
        type(login, R.id.view_server_name, "http://127.0.0.1/api");
        // A URL with a path both sets an error on the field and disables the change button.
        assertNotNull(error(login, R.id.view_server_name));
        assertFalse(login.findViewById(R.id.button_change_server_name).isEnabled());
        type(login, R.id.view_server_name, mServer.getUrl());
        click(login, R.id.button_change_server_name);
        waitFor(() -> top(login) instanceof StandardLoginFragment);
        assertEquals(mServer.getUrl(), mApplication.getSettings().getServerName());

        // Log in: empty fields, wrong password, then the right one
        click(login, R.id.button_login);
        // The checks run in order: an empty user name is reported before the password is looked
        // at.
        assertEquals(login.getString(R.string.login_error_empty_user_name), error(login, R.id.view_user_name));
        type(login, R.id.view_user_name, "alice");
        click(login, R.id.button_login);
        assertEquals(login.getString(R.string.login_error_empty_password), error(login, R.id.view_password));
        type(login, R.id.view_password, "Alice-Wrong-1");
        click(login, R.id.button_login);
        // The wrong password is refused by the server, so the error arrives asynchronously and is
        // then matched to the response code's text.
        waitFor(() -> error(login, R.id.view_password) != null);
        assertEquals(login.getString(PelladexResponseCode.AUTH_INVALID_USERNAME_PASSWORD.getTextResId()),
                error(login, R.id.view_password));
        // A failed login must leave no token stored.
        assertNull(mApplication.getTokenData());

        type(login, R.id.view_password, "Alice-Secret-1");
        click(login, R.id.button_login);
        waitFor(login::isFinishing);
        assertEquals(DirectoryActivity.class.getName(), nextActivity(login));
        assertEquals("alice", mApplication.getAuthData().getUserName());
        assertEquals("Alice", mApplication.getUserData().getFirstName());

        // The stored session survives a restart: the start goes straight to the main screen
        StartActivity start = launch().create().get();
        assertTrue(start.isFinishing());
        assertEquals(DirectoryActivity.class.getName(), nextActivity(start));
    }

    @Test
    public void rejectedTokenIsRenewedSilently() {
        login("alice", "Alice-Secret-1");
        String oldToken = mApplication.getCurrentAuthToken();
        // The server drops alice's tokens but keeps her password. Her last name changes so that
        // refreshed user data can be detected.
        mServer.invalidateTokens("alice");
        mServer.getUser("alice").lastName = "Ashford";

        DirectoryActivity main = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        waitFor(() -> !oldToken.equals(mApplication.getCurrentAuthToken())
                && "Ashford".equals(mApplication.getUserData().getLastName()));
        // settle lets remaining work finish, so a late logout dialog would be present before the
        // null check.
        mSystem.settle(300);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("logout_fragment"));
        assertNotEquals(oldToken, mApplication.getCurrentAuthToken());
    }

    @Test
    public void failedRenewalOpensForcedLogoutDialog() {
        login("alice", "Alice-Secret-1");
        mServer.invalidateTokens("alice");
        // With the password changed, re-logging in with the stored credentials fails, which is
        // what opens the dialog.
        mServer.getUser("alice").password = "Changed-Elsewhere-1";

        // The refresher's failed re-login (AUTH_FAILED) opens the dialog with its error
        DirectoryActivity main = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        String message = main.getString(PelladexResponseCode.AUTH_INVALID_USERNAME_PASSWORD.getTextResId());
        waitFor(() -> logoutDialog(main, message) != null);
        DialogFragment dialog = logoutDialog(main, message);
        // Back must not dismiss the forced-logout dialog; only the positive button ends the
        // session.
        dialog.getDialog().onBackPressed();
        mSystem.run();
        assertTrue(dialog.getDialog().isShowing());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Confirming clears the token, finishes the main screen and starts StartActivity.
        waitFor(() -> mApplication.getTokenData() == null);
        assertTrue(main.isFinishing());
        assertEquals(StartActivity.class.getName(), nextActivity(main));
    }

    @Test
    public void updateCheckRunsOncePerDay() {
        StartActivity start = launch().setup().get();
        waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("app_update_fragment") != null);
        // The check is marked done as soon as the prompt is shown, before the user answers it.
        assertFalse(mApplication.isAppUpdateCheckNeeded());
        press((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("app_update_fragment"),
                AlertDialog.BUTTON_POSITIVE);
        mSystem.run();
        Intent store = shadowOf(start).getNextStartedActivity();
        // The positive button opens a market: URI through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        // Within the day no second check runs
        StartActivity again = launch().setup().get();
        // settle gives a second check time to appear; none may, since the first ran the same day.
        mSystem.settle(500);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("app_update_fragment"));
    }
}
