/*
 * Drives the login activity through the account setup steps and the password reset against a local
 * test server. Each test reaches the login fragment through openLoginScreen and identifies screens
 * by the type of the fragment in the content container. It then checks both the UI and the
 * server's stored user state. mController is kept so the reset test can pause, resume and recreate
 * the activity; mLogin must follow the new instance after a recreate.
 */
package com.pelladex.client;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.activity.login.ChangePasswordFragment;
import com.pelladex.client.activity.login.ChangeUserNameFragment;
import com.pelladex.client.activity.login.EulaFragment;
import com.pelladex.client.activity.login.ResetPasswordFragment;
import com.pelladex.client.activity.login.StandardLoginActivity;
import com.pelladex.client.activity.login.StandardLoginFragment;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.server.PelladexServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account setup after login (EULA, user name, password) and the password reset, from the login
 * screen on.
 */
public class AccountSetupTest extends ServerTestCase {

    private ActivityController<StandardLoginActivity> mController;
    private StandardLoginActivity mLogin;

    /**
     * Returns the fragment now in the content container; each step is recognized by its type, so a
     * wrong screen fails the instanceof checks.
     */
    private Fragment top() {
        return mLogin.getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    // Opens the login screen through the change-server screen, as the start button does
    private void openLoginScreen() {
        // setup() takes the activity through create, start and resume before the button is
        // clicked.
        mController = Robolectric.buildActivity(StandardLoginActivity.class).setup();
        mLogin = mController.get();
        mSystem.run();
        click(mLogin, R.id.button_change_server_name);
        // The login fragment may appear later than the click, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> top() instanceof StandardLoginFragment);
    }

    // Opens the password reset screen from the login screen, for the user bob
    private void openResetScreen() {
        openLoginScreen();
        type(mLogin, R.id.view_user_name, "bob");
        // The user name is typed first, so the reset screen can pick it up;
        // resetPasswordFromLoginScreen later expects it back in the field.
        click(mLogin, R.id.button_reset_password);
        mSystem.run();
        assertTrue(top() instanceof ResetPasswordFragment);
    }

    // Confirms the info dialog an account setup screen shows when its step is done
    private void confirmInfo() {
        Fragment fragment = top();
        // The fragment is captured before waiting, so the check stays on that screen's child
        // manager even if the top fragment changes.
        waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("info_fragment") != null);
        press((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("info_fragment"),
                AlertDialog.BUTTON_POSITIVE);
        mSystem.run();
    }

    @Test
    public void newUserAcceptsEulaChangesNameAndPassword() {
        openLoginScreen();
        type(mLogin, R.id.view_user_name, "newbie");
        type(mLogin, R.id.view_password, "Start-123");
        click(mLogin, R.id.button_login);

        waitFor(() -> top() instanceof EulaFragment);
        click(mLogin, R.id.button_accept_eula);

        waitFor(() -> top() instanceof ChangeUserNameFragment);
        // EULA acceptance has reached the server before the next screen shows.
        assertFalse(mServer.getUser("newbie").needsToAcceptEULA);
        type(mLogin, R.id.view_user_name_1, "nora@example.com");
        type(mLogin, R.id.view_user_name_2, "nora@example.org");
        click(mLogin, R.id.button_change_user_name);
        // Differing names keep the screen open with the compare error on the second field.
        assertEquals(mLogin.getString(R.string.login_error_compare_user_names), error(mLogin, R.id.view_user_name_2));
        type(mLogin, R.id.view_user_name_2, "nora@example.com");
        click(mLogin, R.id.button_change_user_name);
        confirmInfo();

        waitFor(() -> top() instanceof ChangePasswordFragment);
        type(mLogin, R.id.view_password_1, "lowercase-only");
        click(mLogin, R.id.button_change_password);
        // The weak password is refused with an error on the first field before any match check.
        assertEquals(mLogin.getString(R.string.login_error_invalid_strong_password), error(mLogin, R.id.view_password_1));
        type(mLogin, R.id.view_password_1, "New-Secret-2");
        type(mLogin, R.id.view_password_2, "New-Secret-3");
        click(mLogin, R.id.button_change_password);
        // Two strong but different passwords give the compare error on the second field.
        assertEquals(mLogin.getString(R.string.login_error_compare_passwords), error(mLogin, R.id.view_password_2));
        type(mLogin, R.id.view_password_2, "New-Secret-2");
        click(mLogin, R.id.button_change_password);
        confirmInfo();

        // The main screen opens; the server has the new name and password and no open steps
        waitFor(mLogin::isFinishing);
        Intent main = shadowOf(mLogin).getNextStartedActivity();
        assertEquals(DirectoryActivity.class.getName(), main.getComponent().getClassName());
        // A null for the old name shows the server renamed the user instead of adding a second
        // one.
        assertNull(mServer.getUser("newbie"));
        PelladexServer.ServerUser user = mServer.getUser("nora@example.com");
        assertEquals("New-Secret-2", user.password);
        assertFalse(user.needsToAcceptEULA || user.needsToChangeUserName || user.needsToChangePassword);

        // A new login works with the new name and password
        login("nora@example.com", "New-Secret-2");
        // A fresh login shows no pending password change, so the earlier change was saved.
        assertFalse(mApplication.getUserData().needsToChangePassword());
    }

    @Test
    public void resetPasswordFromLoginScreen() {
        openResetScreen();

        click(mLogin, R.id.button_reset_password);
        waitFor(() -> top() instanceof StandardLoginFragment);
        assertEquals(mLogin.getString(R.string.pw_reset_message), ShadowToast.getTextOfLatestToast());
        // Exactly one reset was sent, for the name typed on the login screen.
        assertEquals("[bob]", mServer.getPasswordResets().toString());
        assertEquals("bob", ((TextView) mLogin.findViewById(R.id.view_user_name)).getText().toString());
    }

    @Test
    public void resetTappedBeforeItsServiceConnectsDoesNothing() {
        // The service can't be bound, so the fragment never gets its connection; a tap must then
        // show no dialog, send no request and stay on the screen.
        shadowOf(mApplication).declareComponentUnbindable(new ComponentName(mApplication, UserAccountService.class));
        openResetScreen();

        click(mLogin, R.id.button_reset_password);
        mSystem.settle(300);
        assertTrue(top() instanceof ResetPasswordFragment);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(mServer.getPasswordResets().isEmpty());
    }

    @Test
    public void resetErrorShownAgainAfterPauseAndRotation() {
        openResetScreen();
        // With the server stopped, the reset request fails, and the failure is expected as a shown
        // AlertDialog.
        mServer.stop();
        click(mLogin, R.id.button_reset_password);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();

        mController.pause();
        mSystem.run();
        mController.resume();
        // Arguments are evaluated left to right, so the old dialog is compared with the latest
        // one, and error then holds the new dialog for the next check.
        assertNotSame(error, error = ShadowDialog.getLatestDialog());
        assertTrue(error.isShowing());

        // recreate() builds a new activity instance, as on rotation, so mLogin is reassigned
        // before top() reads through it again.
        mLogin = mController.recreate().get();
        mSystem.run();
        assertTrue(top() instanceof ResetPasswordFragment);
        assertNotSame(error, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
