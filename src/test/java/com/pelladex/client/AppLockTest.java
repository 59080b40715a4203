/*
 * Checks the app lock against the main screen with a PIN set. Lock screens are never started for
 * real. nextLock picks the lock intent out of the activities the main screen asked to start, a
 * separate AppLockActivity is built from it, and returnFromLock hands that activity's result back
 * to the main screen. The timeout is crossed by moving the stored lock time back rather than by
 * waiting.
 */
package com.pelladex.client;

import android.app.Activity;
import android.content.Intent;

import com.pelladex.client.activity.applock.AppLockActivity;
import com.pelladex.client.activity.directory.DirectoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App lock: with a PIN set, a secured screen asks for it when the app comes back after the timeout. */
public class AppLockTest extends ServerTestCase {

    private ActivityController<DirectoryActivity> mController;
    private DirectoryActivity mDirectory;

    @Before
    public void openMainScreenWithPin() {
        // The PIN is set after login and before the main screen is built, so even its first start
        // is locked.
        login("alice", "Alice-Secret-1");
        mApplication.getSettings().setPinCode("2468");
        mController = Robolectric.buildActivity(DirectoryActivity.class).setup();
        mDirectory = mController.get();
        mSystem.run();
    }

    @Test
    public void pinAskedOnReturnAfterTimeout() {
        // A cold start is locked.
        Intent lock = nextLock();
        assertNotNull(lock);
        assertEquals(AppLockActivity.ACTION_UNLOCK, lock.getAction());
        returnFromLock(lock, enterPin(lock, "2468"));
        assertNull(nextLock());

        // Back within the timeout: no PIN asked.
        mController.pause().stop().restart().resume();
        assertNull(nextLock());

        // Back after the timeout (300 s by default): the PIN is asked; a wrong one is refused.
        mController.pause().stop();
        // The stored lock time moves 301 s back, one second past the timeout, so the resume must
        // ask for the PIN.
        mApplication.getStates().setLockTime(System.currentTimeMillis() - 301 * 1000L);
        mController.restart().resume();
        lock = nextLock();
        assertNotNull(lock);
        AppLockActivity lockActivity = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        type(lockActivity, R.id.view_pin, "1357");
        click(lockActivity, R.id.button);
        // A wrong PIN shows the error on the PIN field and keeps the lock screen open.
        assertEquals(lockActivity.getString(R.string.app_lock_error_wrong_pin), error(lockActivity, R.id.view_pin).toString());
        assertFalse(lockActivity.isFinishing());
        type(lockActivity, R.id.view_pin, "2468");
        click(lockActivity, R.id.button);
        assertTrue(lockActivity.isFinishing());
        returnFromLock(lock, lockActivity);
        assertFalse(mDirectory.isFinishing());
        assertNull(nextLock());
    }

    @Test
    public void cancelledUnlockLeavesApp() {
        Intent lock = nextLock();
        AppLockActivity lockActivity = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        lockActivity.onBackPressed();
        // Back on the lock screen sets RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lockActivity).getResultCode());

        returnFromLock(lock, lockActivity);
        // A cancelled unlock finishes the main screen.
        assertTrue(mDirectory.isFinishing());
    }

    /** The next AppLockActivity the main screen started, or null. */
    private Intent nextLock() {
        ShadowActivity.IntentForResult started;
        // Each call drains the queue of started activities, skipping other activities, so a later
        // call sees only activities started after it; an empty queue gives null.
        while ((started = shadowOf(mDirectory).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent().getClassName().equals(AppLockActivity.class.getName())) {
                return started.intent;
            }
        }
        return null;
    }

    private static AppLockActivity enterPin(Intent lock, String pin) {
        AppLockActivity lockActivity = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        type(lockActivity, R.id.view_pin, pin);
        click(lockActivity, R.id.button);
        // Finishing is the sign that the PIN was accepted; a wrong PIN leaves the activity open.
        assertTrue(lockActivity.isFinishing());
        return lockActivity;
    }

    /** The main screen goes behind the lock screen, gets its result and comes back. */
    private void returnFromLock(Intent lock, AppLockActivity lockActivity) {
        // Pausing and stopping first mirrors the main screen being covered by the lock screen
        // before it gets the result.
        mController.pause().stop();
        shadowOf(mDirectory).receiveResult(lock, shadowOf(lockActivity).getResultCode(), shadowOf(lockActivity).getResultIntent());
        // A cancelled unlock has finished the main screen, so it isn't brought back.
        if (!mDirectory.isFinishing()) {
            mController.restart().resume();
        }
    }
}
