/*
 * Lets a signed-in user set a new password. Two fields are checked locally, and when they pass,
 * the new password is sent through UserAccountService. The service is started and bound in
 * onResume and unbound in onPause. Its onPasswordChanged callback leads either to an info dialog
 * or to an error dialog showing the response code's message. Confirming the info dialog tells the
 * hosting StandardLoginActivity that the password changed. Server data read on attach decides
 * whether the extra password check runs.
 */
package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.client.util.UiUtils;
import com.pelladex.client.util.ValidationUtils;
import com.pelladex.rest.PelladexResponseCode;

public class ChangePasswordFragment extends AccountSetupFragment {

    private EditText mPasswordView1;
    private EditText mPasswordView2;

    /**
     * Set in onAttach. Any host that is not a StandardLoginActivity fails the cast there.
     */
    private StandardLoginActivity mActivity;
    private PelladexApplication mApplication;
    protected BrandingHelper mBrandingHelper;
    /**
     * Null until onServiceConnected runs, so the code that uses it either checks for null or runs
     * inside the callback registered on it.
     */
    private UserAccountService mUserAccountService;

    /**
     * Read once on attach; its isAllowWeakPasswords flag is consulted on every attempt.
     */
    private ServerData mServerData;

    // ------------------------------------------------------------------------------------------ //

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // check parent activity
        try {
            // The cast exception is rethrown with a message naming the activity class the fragment
            // requires.
            mActivity = (StandardLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    StandardLoginActivity.class.getName());
        }

        // init application
        mApplication = (PelladexApplication)mActivity.getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();

        // init server data
        mServerData = mApplication.getServerData();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // init views
        mPasswordView1 = (EditText)view.findViewById(R.id.view_password_1);
        mPasswordView2 = (EditText)view.findViewById(R.id.view_password_2);
        Button changePasswordButton = (Button)view.findViewById(R.id.button_change_password);

        // set click listeners
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPasswordChange();
            }
        });

        // init view if first creation
        if (savedInstanceState == null) {
            // set focus
            mPasswordView1.requestFocus();
        }

        return view;
    }

    /**
     * Colours are applied on each start, not only when the view is first created.
     */
    @Override
    public void onStart() {
        super.onStart();
        // set view colors
        setViewColors();
    }

    @Override
    public void onResume() {
        // Starting the service before binding keeps it alive as a started service when onPause
        // unbinds.
        super.onResume();
        // start service
        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        // bind service
        mActivity.bindService(new Intent(mActivity, UserAccountService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unbind service
        if (mUserAccountService != null) {
            // A callback can only be cleared once the service is connected, but unbindService
            // below runs in either case.
            mUserAccountService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    // ------------------------------------------------------------------------------------------ //

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get service instance
            UserAccountService.UserAccountServiceBinder binder =
                    (UserAccountService.UserAccountServiceBinder)service;
            // Casting the binder to the service's own binder type gives direct access to the
            // service instance, which works for a service in the same process.
            mUserAccountService = binder.getService();
            // Register callback
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                @Override
                public void onEulaAccepted(PelladexResponseCode responseCode) {
                    // do nothing
                }

                @Override
                public void onUserNameChanged(PelladexResponseCode responseCode) {
                    // do nothing
                }

                @Override
                public void onPasswordChanged(PelladexResponseCode responseCode) {
                    // Any code other than SUCCESS goes to the error path.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onPasswordChangeSuccess();
                    } else {
                        onPasswordChangeError(responseCode);
                    }

                }

                @Override
                public void onPasswordResetSend(PelladexResponseCode responseCode) {
                    // do nothing
                }

                @Override
                public void onKeyPairChecked(PelladexResponseCode responseCode) {
                    // do nothing
                }

                @Override
                public void onKeyPairGenerated(PelladexResponseCode responseCode) {
                    // do nothing
                }

            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // do nothing
        }
    };

    // ------------------------------------------------------------------------------------------ //

    private void attemptPasswordChange() {
        // reset errors
        mPasswordView1.setError(null);
        mPasswordView2.setError(null);

        // init values
        String password1 = mPasswordView1.getText().toString();
        // Both values are compared exactly as typed, without trimming.
        String password2 = mPasswordView2.getText().toString();

        // holds the view that requests focus
        View focusView = null;

        // check first password
        if (TextUtils.isEmpty(password1)) {
            mPasswordView1.setError(getResources().getString(R.string.login_error_empty_password));
            focusView = mPasswordView1;
        } else if (!ValidationUtils.checkIsPasswordSecure(password1, false)) {
            mPasswordView1.setError(getResources().getString(R.string.login_error_invalid_password));
            focusView = mPasswordView1;
        } else if (!mServerData.isAllowWeakPasswords() &&
                !ValidationUtils.checkIsPasswordSecure(password1, true)) {
            // This second call to checkIsPasswordSecure passes true. It runs only when the server
            // data does not allow weak passwords.
            mPasswordView1.setError(getResources().getString(R.string.login_error_invalid_strong_password));
            focusView = mPasswordView1;
        } else if (TextUtils.isEmpty(password2)) {
            mPasswordView2.setError(getResources().getString(R.string.login_error_empty_password));
            focusView = mPasswordView2;
        } else if (!ObjectUtils.equals(password1, password2)) {
            // The mismatch error goes on the second field, leaving the first field, which already
            // passed its checks, unmarked.
            mPasswordView2.setError(getResources().getString(R.string.login_error_compare_passwords));
            focusView = mPasswordView2;
        }

        // A null focusView means the whole chain passed. The chain stops at its first failure, so
        // each tap marks at most one field. For example, an empty second field is reported only
        // once the first field has passed every check on it.
        if (focusView != null) {
            // form field with an error
            focusView.requestFocus();
        } else if (mUserAccountService != null) {
            // perform the password change attempt
            showProgressDialog(false);
            // Reached only once the service is connected; a tap before that does nothing.
            mUserAccountService.changePassword(password1);
        }
    }

    /**
     * The progress dialog is dismissed before the info dialog appears. The activity is told only
     * later, when the user confirms the dialog in onInfoDialogOk.
     */
    private void onPasswordChangeSuccess() {
        // hide progress
        hideProgressDialog();

        // show info
        showInfoDialog();
    }

    /**
     * The error dialog's text comes from the response code, through showErrorDialog.
     */
    private void onPasswordChangeError(PelladexResponseCode errorCode) {
        // hide progress
        hideProgressDialog();

        // show error
        showErrorDialog(errorCode);
    }

    /**
     * Replaces the base class's empty handler. The success path is the only place this fragment
     * opens an info dialog.
     */
    @Override
    public void onInfoDialogOk(String tag) {
        // notify activity
        mActivity.onPasswordChanged();
    }

    /**
     * The accent colour comes from the branding helper obtained on attach.
     */
    @Override
    public void setViewColors() {
        // init accent color
        int accentColor = mBrandingHelper.getAccentColor();

        // set form colors
        UiUtils.setEditTextBgColor(mPasswordView1, accentColor);
        UiUtils.setEditTextBgColor(mPasswordView2, accentColor);
    }

    /**
     * Fills the base class's title-and-message overload with the password-change strings.
     */
    protected void showInfoDialog() {
        // init title
        String title = getString(R.string.login_message_title_password);
        // init message
        String message = getString(R.string.login_message_content_password);

        // show info dialog
        showInfoDialog(title, message);
    }

}
