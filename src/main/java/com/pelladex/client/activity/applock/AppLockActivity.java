/*
 * Runs PIN entry as a small state machine. onCreate picks the PIN to compare against and the first
 * step from the intent action. Each entry through onPinEntered then moves between the current, new
 * and repeat steps until finishWithResult ends the activity with RESULT_OK. For unlock, onResume
 * also starts fingerprint authentication, which onPause cancels through the shared
 * CancellationSignal. A recognized finger finishes the same way as a correct PIN.
 */
package com.pelladex.client.activity.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;

/**
 * Asks for the PIN. Unlock checks the stored PIN (or a fingerprint), deactivate checks the PIN
 * passed in, activate asks for a new PIN twice and change does both. Activate and change return
 * the new PIN. Back returns RESULT_CANCELED.
 */
public class AppLockActivity extends AppCompatActivity {

    private static final String LOG_TAG = AppLockActivity.class.getSimpleName();

    public static final String ACTION_UNLOCK = "unlock";
    public static final String ACTION_ACTIVATE_PIN = "activate_pin";
    public static final String ACTION_CHANGE_PIN = "change_pin";
    public static final String ACTION_DEACTIVATE_PIN = "deactivate_pin";

    /**
     * Key of the incoming PIN that change and deactivate check, and of the outgoing new PIN in the
     * result of activate and change.
     */
    public static final String EXTRA_PIN = "pin";

    // Steps
    private static final int STEP_CURRENT_PIN = 0;
    private static final int STEP_NEW_PIN = 1;
    private static final int STEP_REPEAT_PIN = 2;

    private PelladexApplication mApplication;

    private String mAction;
    /**
     * PIN that the current-PIN step compares against. It is null when the extra or the stored PIN
     * is missing, and then no entry matches, because pin.equals(null) is false.
     */
    private String mCurrentPin;
    /**
     * First entry of the new PIN, kept until the repeated entry is compared with it.
     */
    private String mNewPin;
    private int mStep;

    // Views
    private TextView mMessageView;
    private EditText mPinView;
    private TextView mFingerprintView;

    // Fingerprint
    private CancellationSignal mCancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (PelladexApplication) getApplication();

        setContentView(R.layout.activity_app_lock);

        mMessageView = (TextView) findViewById(R.id.text_message);
        mPinView = (EditText) findViewById(R.id.view_pin);
        mFingerprintView = (TextView) findViewById(R.id.text_fingerprint);

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinEntered();
            }
        });
        mPinView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                onPinEntered();
                return true;
            }
        });

        // Unlock checks the stored PIN, the other actions the PIN passed in.
        mAction = getIntent().getAction();
        if (ACTION_UNLOCK.equals(mAction)) {
            mCurrentPin = mApplication.getSettings().getPinCode();
        } else {
            mCurrentPin = getIntent().getStringExtra(EXTRA_PIN);
        }

        Log.d(LOG_TAG, "Started with action " + mAction + ".");

        // Activate has no current PIN to check, so it starts at the new PIN step. Every other
        // action, including an intent with no action at all, starts by asking for the current PIN.
        setStep(ACTION_ACTIVATE_PIN.equals(mAction) ? STEP_NEW_PIN : STEP_CURRENT_PIN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fingerprint is tried only for unlock, and only when the setting is on and a finger is
        // enrolled. It starts again on every resume because onPause cancels it.
        if (ACTION_UNLOCK.equals(mAction) && mApplication.getSettings().isFingerprintUnlockEnabled()
                && mApplication.getAppLockHelper().isFingerprintEnrolled()) {
            startFingerprintAuthentication();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling stops the sensor while the screen is hidden. Clearing the field keeps a later
        // pause from cancelling the same signal a second time.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    // --- PIN entry ---

    private void setStep(int step) {
        mStep = step;
        // Every step change empties the field, so a retry starts blank. Callers that show an error
        // set it only after calling this, on the emptied field.
        mPinView.setText("");

        switch (step) {
            case STEP_CURRENT_PIN:
                mMessageView.setText(R.string.app_lock_text_enter_pin);
                break;
            case STEP_NEW_PIN:
                mMessageView.setText(R.string.app_lock_text_new_pin);
                break;
            case STEP_REPEAT_PIN:
                mMessageView.setText(R.string.app_lock_text_repeat_pin);
                break;
            default:
        }
    }

    private void onPinEntered() {
        String pin = mPinView.getText().toString();
        mPinView.setError(null);

        // An empty entry is rejected before any step runs, so an empty string is never compared or
        // returned as a new PIN.
        if (pin.isEmpty()) {
            mPinView.setError(getString(R.string.app_lock_error_empty_pin));
            return;
        }

        // Example for change with current PIN 1234: entering 1234 goes to the new PIN step, and
        // 5678 followed by 5678 finishes with 5678. Entering 5678 followed by 5679 returns to the
        // new PIN step and drops the first entry.
        switch (mStep) {
            case STEP_CURRENT_PIN:
                // A wrong PIN keeps the current step and only empties the field for the next try.
                if (!pin.equals(mCurrentPin)) {
                    Log.d(LOG_TAG, "Wrong PIN.");
                    setStep(STEP_CURRENT_PIN);
                    mPinView.setError(getString(R.string.app_lock_error_wrong_pin));
                } else if (ACTION_CHANGE_PIN.equals(mAction)) {
                    setStep(STEP_NEW_PIN);
                } else {
                    // Unlock and deactivate report success with RESULT_OK and no PIN.
                    finishWithResult(null);
                }
                break;
            case STEP_NEW_PIN:
                mNewPin = pin;
                setStep(STEP_REPEAT_PIN);
                break;
            case STEP_REPEAT_PIN:
                // A mismatch goes back to the new PIN step rather than the repeat step, so both
                // entries must be typed again.
                if (!pin.equals(mNewPin)) {
                    Log.d(LOG_TAG, "New PINs differ.");
                    setStep(STEP_NEW_PIN);
                    mPinView.setError(getString(R.string.app_lock_error_compare_pins));
                } else {
                    finishWithResult(mNewPin);
                }
                break;
            default:
        }
    }

    /**
     * A null newPin leaves the result Intent without EXTRA_PIN, which is how unlock and deactivate
     * report success.
     */
    private void finishWithResult(String newPin) {
        Log.d(LOG_TAG, "Finished action " + mAction + ".");

        Intent data = new Intent();
        if (newPin != null) {
            data.putExtra(EXTRA_PIN, newPin);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    // --- Fingerprint ---

    private void startFingerprintAuthentication() {
        Log.d(LOG_TAG, "Starting fingerprint authentication.");

        mFingerprintView.setVisibility(View.VISIBLE);
        mCancellationSignal = new CancellationSignal();
        // No crypto object is passed, so success only tells that an enrolled finger matched, and
        // the signal set above lets onPause stop the scan.
        FingerprintManagerCompat.from(this).authenticate(null, 0, mCancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        Log.d(LOG_TAG, "Fingerprint recognized.");
                        finishWithResult(null);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A non-matching finger only shows an error. The scan keeps running, so
                        // the user can try again or type the PIN instead.
                        mFingerprintView.setText(R.string.app_lock_error_fingerprint);
                    }
                }, null);
    }

}
