/*
 * Enforces the lock timeout for every screen derived from this class. onPause stores the time in
 * the application's states, and onResume compares the elapsed time with the configured timeout and
 * starts the unlock screen for a result. onActivityResult then either resets the lock time or
 * closes every activity of the task. Moving between two secured screens stores the time on the
 * pause of one just before the resume of the next, so no unlock is asked.
 */
package com.pelladex.client.activity.applock;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.PelladexSettings;
import com.pelladex.client.R;

/**
 * Base of the screens behind the app lock. Each pause records the time; a resume after the lock
 * timeout (with a PIN set) asks for the PIN in AppLockActivity. A cancelled unlock leaves the app.
 */
public class AppLockSecuredActivity extends AppCompatActivity {

    private static final String LOG_TAG = AppLockSecuredActivity.class.getSimpleName();

    private static final int REQUEST_CODE_UNLOCK = 1000;

    /**
     * True while the unlock is pending: the pause for the lock screen then records no time, so a
     * cancelled unlock keeps the app locked.
     */
    private boolean mIsLocked = false;

    @Override
    protected void onResume() {
        super.onResume();

        if (!mIsLocked && isUnlockNeeded()) {
            Log.d(LOG_TAG, "Lock timeout passed. Starting unlock.");
            mIsLocked = true;

            Intent intent = new Intent(this, AppLockActivity.class);
            intent.setAction(AppLockActivity.ACTION_UNLOCK);
            startActivityForResult(intent, REQUEST_CODE_UNLOCK);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!mIsLocked) {
            ((PelladexApplication) getApplication()).getStates().setLockTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result arrives before the following onResume. After a successful unlock the fresh
        // lock time makes isUnlockNeeded false, so the lock screen is not started again.
        if (requestCode == REQUEST_CODE_UNLOCK) {
            if (resultCode == RESULT_OK) {
                Log.d(LOG_TAG, "Unlocked.");
                mIsLocked = false;
                ((PelladexApplication) getApplication()).getStates().setLockTime(System.currentTimeMillis());
            } else {
                Log.d(LOG_TAG, "Unlock canceled. Leaving app.");
                finishAffinity();
            }
        }
    }

    private boolean isUnlockNeeded() {
        PelladexApplication application = (PelladexApplication) getApplication();
        PelladexSettings settings = application.getSettings();
        long lockedFor = System.currentTimeMillis() - application.getStates().getLockTime();

        // All three must hold: the resource flag is set, a PIN is stored, and the elapsed time is
        // strictly greater than the timeout scaled by PelladexConstants.SECOND. At exactly the
        // timeout no unlock is asked.
        return getResources().getBoolean(R.bool.app_lock_enabled)
                && (settings.getPinCode() != null)
                && (lockedFor > settings.getPinCodeLockTimeout() * PelladexConstants.SECOND);
    }

}
