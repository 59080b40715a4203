package com.pelladex.client.activity.login;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelladex.client.R;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.rest.PelladexResponseCode;

/**
 * A fragment which allows the user to reset his password.
 */
public class ResetPasswordFragment extends Fragment {

    //==============================================================================================
    // Constants
    //==============================================================================================

    // Bundle keys for fragment arguments
    public static final String BUNDLE_KEY_USER_NAME = "user_name";

    // State keys for restoration from saved state
    private static final String STATE_ERROR_CODE = "error_code";
    private static final String STATE_SERVICE_CALL_ACTIVE = "service_call_active";

    //==============================================================================================
    // Fields
    //==============================================================================================

    private StandardLoginActivity mActivity;

    // Views
    private EditText mUserNameView;

    // Service related
    private UserAccountService mUserAccountService;
    /**
     * Each bind registers this fragment's callback on the service; onPause sets it to null again
     * before unbinding, so responses only reach this fragment while it is resumed.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder) service;
            mUserAccountService = binder.getService();
            mUserAccountService.setCallback(new UserAccountService.Callback() {

                @Override
                public void onEulaAccepted(PelladexResponseCode responseCode) { /* Nothing to do */ }

                @Override
                public void onUserNameChanged(PelladexResponseCode responseCode) { /* Nothing to do */ }

                @Override
                public void onPasswordChanged(PelladexResponseCode responseCode) { /* Nothing to do */ }

                @Override
                public void onPasswordResetSend(PelladexResponseCode responseCode) {
                    // Cleared first so that a following onPause stops the service and a state save
                    // no longer reports a pending call.
                    mIsServiceCallActive = false;
                    mProgressDialog.dismiss();
                    // Kept so an error survives a configuration change; onResume shows it again
                    // only when its number is negative, and the dialog's dismiss listener clears
                    // it.
                    mServiceResponseCode = responseCode;

                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        // Inform the user that the password reset was sent
                        Toast.makeText(getContext(),
                            R.string.pw_reset_message,
                            Toast.LENGTH_LONG)
                            .show();

                        // Notify the activity
                        mActivity.onResetPasswordSuccess(mUserNameView.getText().toString().trim());
                    }
                    else {
                        showErrorDialog(responseCode);
                    }
                }

                @Override
                public void onKeyPairGenerated(PelladexResponseCode responseCode) { /* Nothing to do */}

                @Override
                public void onKeyPairChecked(PelladexResponseCode responseCode) { /* Nothing to do */ }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { /* Nothing to do */ }
    };

    // Dialogs
    private AlertDialog mErrorDialog;
    private ProgressDialog mProgressDialog;

    // State
    private PelladexResponseCode mServiceResponseCode;
    private boolean mIsServiceCallActive = false;

    //==============================================================================================
    // Activity lifecycle
    //==============================================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails fast if the host is not a StandardLoginActivity; the rethrow adds the host's
            // description to the message.
            mActivity = (StandardLoginActivity) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + StandardLoginActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // 0 stands for "no code stored", because onSaveInstanceState writes this key only when
            // a code exists. A code whose number is 0 would also come back as null.
            int errorCode = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
            mServiceResponseCode = errorCode != 0 ? PelladexResponseCode.getErrorCode(errorCode) : null;
            mIsServiceCallActive = savedInstanceState.getBoolean(STATE_SERVICE_CALL_ACTIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Find views
        View layout = inflater.inflate(R.layout.fragment_reset_password, container, false);
        mUserNameView = (EditText) layout.findViewById(R.id.view_user_name);

        //
        // If there is no saved instance state we assume that the fragment was newly created and
        // put the arguments into the views.
        //
        if (savedInstanceState == null) {
            // Get arguments passed by activity initiating the creation
            Bundle arguments = getArguments();
            // Arguments are applied only on first creation; after a restore the EditText keeps its
            // own saved text.
            String userName = null;
            if (arguments != null) {
                userName = arguments.getString(BUNDLE_KEY_USER_NAME);
            }

            if (userName != null) {
                mUserNameView.setText(userName);
                // Puts the cursor at the end of the prefilled name, e.g. after 5 characters for
                // "jdoe1".
                mUserNameView.setSelection(userName.length());
            }
            mUserNameView.requestFocus();
        }

        // Setup button
        Button resetPasswordButton = (Button) layout.findViewById(R.id.button_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptPasswordReset();
            }
        });

        // Setup progress dialog
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getResources().getString(R.string.login_progress));
        // Not cancellable: only the service response dismisses it while a call is pending.
        mProgressDialog.setCancelable(false);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only negative codes count as errors here, so a stored success code is never shown as a
        // dialog.
        if (mServiceResponseCode != null && mServiceResponseCode.getNumber() < 0) {
            showErrorDialog(mServiceResponseCode);
        }

        // A pending call is only rebound to, not started again. Either way the service is bound on
        // every resume, paired with the unbind in onPause.
        if (mIsServiceCallActive) {
            mProgressDialog.show();
        }
        else {
            mActivity.startService(new Intent(mActivity, UserAccountService.class));
        }
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The dismiss listener is removed first, so mServiceResponseCode is kept and onResume
        // shows the error again.
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.setOnDismissListener(null);
            mErrorDialog.dismiss();
        }

        // The binding made in onResume is undone even before the connection has delivered the
        // service. The callback is cleared before the unbind so a late response does not touch
        // this fragment's views or dialogs.
        if (mUserAccountService != null) {
            mUserAccountService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);

        // With a call still pending the service is left running so the request can complete;
        // otherwise it is stopped.
        if (mIsServiceCallActive) {
            mProgressDialog.dismiss();
        }
        else {
            mActivity.stopService(new Intent(mActivity, UserAccountService.class));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a code exists; see the restore in onCreate.
        if (mServiceResponseCode != null) {
            outState.putInt(STATE_ERROR_CODE, mServiceResponseCode.getNumber());
        }
        outState.putBoolean(STATE_SERVICE_CALL_ACTIVE, mIsServiceCallActive);
    }

    //==============================================================================================
    // Service related
    //==============================================================================================

    private void attemptPasswordReset() {
        // Reset errors.
        mUserNameView.setError(null);

        // Store values at the time of the check attempt.
        String userName = mUserNameView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid user name
        if (userName.isEmpty()) {
            mUserNameView.setError(getResources().getString(R.string.login_error_empty_user_name));
            focusView = mUserNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt an password reset and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else if (mUserAccountService != null) {
            // Show the progress dialog and start the password reset via the service, once it is
            // connected; a tap before that does nothing.
            mProgressDialog.show();
            // Set before the request is sent so that a pause during the call keeps the service
            // running and shows the progress dialog again on resume.
            mIsServiceCallActive = true;
            mUserAccountService.resetPassword(userName);
        }
    }

    //==============================================================================================
    // Dialogs
    //==============================================================================================

    private void showErrorDialog(PelladexResponseCode errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(R.string.title_error)
            .setMessage(errorCode.getTextResId())
            .setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dismiss listener clears the code as well, which also covers closing
                        // the dialog without pressing OK.
                        mServiceResponseCode = null;
                        mErrorDialog.dismiss();
                    }
                }
            )
            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mServiceResponseCode = null;
                }
            });

        // Kept in a field so onPause can dismiss it; each call replaces the previous reference.
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }
}
