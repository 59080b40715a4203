/*
 * Drives the standard login flow by swapping fragments: on a fresh start it shows either a
 * server-change screen or the login form, chosen by a boolean resource, and then reacts to
 * callbacks from its fragments. After a successful login it works out three follow-up steps (EULA,
 * user name change, password change) and walks them in that fixed order before starting the main
 * activity. The last user name and the step flags are kept in the saved instance state, and the
 * step callbacks read flags that onLoginSuccess must already have set for this login.
 */
package com.pelladex.client.activity.login;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.pelladex.client.R;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.UserData;

/**
 * Activity used by the standard login flow.
 *
 * @see StandardLoginFragment
 * @see EulaFragment
 * @see ChangeUserNameFragment
 * @see ChangePasswordFragment
 * @see ResetPasswordFragment
 */
public class StandardLoginActivity extends LoginActivity {

    private static final String FRAGMENT_TAG_CHANGE_PASS = "change_pass_fragment";
    private static final String FRAGMENT_TAG_CHANGE_USER = "change_user_fragment";
    private static final String FRAGMENT_TAG_EULA = "eula_fragment";
    private static final String FRAGMENT_TAG_LOGIN = "login_fragment";
    private static final String FRAGMENT_TAG_RESET_PASS = "reset_pass_fragment";
    private static final String FRAGMENT_TAG_SERVER = "server_fragment";

    private static final String STATE_LAST_USER_NAME = "last_user_name";
    private static final String STATE_STEPS = "steps";

    /**
     * User name for which mSteps was computed; onLoginSuccess compares against it to decide
     * whether to recompute the steps.
     */
    private String mLastUserName;
    /**
     * Index 0 is EULA acceptance, 1 is user name change, 2 is password change; null until the
     * first successful login.
     */
    private boolean[] mSteps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring both values lets the step callbacks continue the same flow after the activity
        // is recreated.
        if (savedInstanceState != null) {
            mLastUserName = savedInstanceState.getString(STATE_LAST_USER_NAME);
            mSteps = savedInstanceState.getBooleanArray(STATE_STEPS);
        }

        setContentView(R.layout.activity_login);
        setupToolBar();

        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragments itself and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            // Display initial fragment
            boolean isServerChangeable =
                    getResources().getBoolean(R.bool.start_server_changeable);
            if (isServerChangeable) {
                // Change server screen
                showFragment(new ChangeServerFragment(), FRAGMENT_TAG_SERVER);
            } else {
                showFragment(new StandardLoginFragment(), FRAGMENT_TAG_LOGIN);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_LAST_USER_NAME, mLastUserName);
        outState.putBooleanArray(STATE_STEPS, mSteps);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // If there are no fragments on back stack, navigate up.
                // Otherwise, fragments are popped.
                if (!getSupportFragmentManager().popBackStackImmediate()) {
                    NavUtils.navigateUpFromSameTask(this);
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    public void onResetPassword(String userName) {
        showResetPasswordFragment(userName);
    }

    public void onResetPasswordSuccess(String userName) {
        mLastUserName = userName;
        // Pops the top back-stack entry, the reset-password screen pushed by
        // showResetPasswordFragment, so the login form is visible again and can be pre-filled with
        // the name.
        getSupportFragmentManager().popBackStackImmediate();
        updateLoginFragment(userName);
    }

    public void onLoginSuccess(String userName) {
        ServerData serverData = mApplication.getServerData();
        UserData userData = mApplication.getUserData();

        // Flags are reused when the same user logs in again, e.g. "anna" with {true,false,true}
        // keeps those flags, while a login as "bob" recomputes them.
        if (mSteps == null || !userName.equals(mLastUserName)) {
            // Determine steps that have to be executed
            mSteps = new boolean[3];
            // The EULA step needs both the server to have an active EULA and the user to still
            // need to accept it.
            mSteps[0] = serverData.isEulaActive() && userData.needsToAcceptEula();
            mSteps[1] = userData.needsToChangeUserName();
            mSteps[2] = userData.needsToChangePassword();
        }

        mLastUserName = userName;
        // The first true flag picks the screen, e.g. {false,true,true} shows the user name screen
        // and onUserNameChanged later moves on to the password screen.
        if (mSteps[0]) {
            hideKeyboard();
            showEulaFragment();
        } else if (mSteps[1]) {
            showChangeUserNameFragment();
        } else if (mSteps[2]) {
            showChangePasswordFragment();
        } else {
            hideKeyboard();
            startMainActivity();
        }
    }

    /**
     * Continues the chain after step 0 and relies on mSteps having been set by onLoginSuccess.
     */
    public void onEulaAccepted() {
        if (mSteps[1]) {
            showChangeUserNameFragment();
        } else if (mSteps[2]) {
            showChangePasswordFragment();
        } else {
            startMainActivity();
        }
    }

    public void onUserNameChanged(String userName) {
        if (mSteps[2]) {
            showChangePasswordFragment();
        } else {
            startMainActivity();
        }

        // Stored after navigating so a repeated login under the new name reuses the flags, and the
        // login form shows the new name.
        mLastUserName = userName;
        updateLoginFragment(userName);
    }

    /**
     * Password change is the last step in the chain, so the main activity follows directly.
     */
    public void onPasswordChanged() {
        startMainActivity();
    }

    @Override
    protected void showLoginFragment() {
        showNextFragment(new StandardLoginFragment(), FRAGMENT_TAG_LOGIN);
    }

    private void updateLoginFragment(String userName) {
        // A null name is ignored, and if no fragment has the login tag (e.g. only the server
        // screen was shown) nothing is updated.
        if (userName != null) {
            StandardLoginFragment fragment =
                    (StandardLoginFragment) getSupportFragmentManager().
                            findFragmentByTag(FRAGMENT_TAG_LOGIN);
            if (fragment != null) {
                fragment.setUserName(userName);
            }
        }
    }

    private void showResetPasswordFragment(String userName) {
        Bundle args = new Bundle();
        // The typed user name reaches the reset screen through its fragment arguments.
        args.putString(ResetPasswordFragment.BUNDLE_KEY_USER_NAME, userName);

        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(args);
        showNextFragment(fragment, FRAGMENT_TAG_RESET_PASS);
    }

    private void showEulaFragment() {
        showNextFragment(new EulaFragment(), FRAGMENT_TAG_EULA);
    }

    private void showChangeUserNameFragment() {
        showNextFragment(new ChangeUserNameFragment(), FRAGMENT_TAG_CHANGE_USER);
    }

    private void showChangePasswordFragment() {
        showNextFragment(new ChangePasswordFragment(), FRAGMENT_TAG_CHANGE_PASS);
    }
}
