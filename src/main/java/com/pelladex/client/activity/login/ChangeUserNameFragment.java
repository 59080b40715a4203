/*
 * Lets a signed-in user change the e-mail address used as their user name, with a skip option when
 * a change is not required. Both fields must hold the same valid address before
 * UserAccountService.changeUserName is called. The service is started and bound in onResume and
 * unbound in onPause, and its onUserNameChanged result leads to an info dialog or an error dialog.
 * Confirming the info dialog hands the trimmed new name to the hosting StandardLoginActivity, and
 * skipping hands it null. UserData read on attach decides whether the fields are prefilled and
 * whether skip is enabled.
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
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.client.util.UiUtils;
import com.pelladex.rest.PelladexResponseCode;

public class ChangeUserNameFragment extends AccountSetupFragment {

    private EditText mUserNameView1;
    private EditText mUserNameView2;

    /**
     * Set in onAttach. Any host that is not a StandardLoginActivity fails the cast there.
     */
    private StandardLoginActivity mActivity;
    private PelladexApplication mApplication;
    protected BrandingHelper mBrandingHelper;
    /**
     * Null until onServiceConnected runs, so attemptUserNameChange and onPause check it before
     * use.
     */
    private UserAccountService mUserAccountService;

    /**
     * Read once on attach; its needsToChangeUserName flag controls prefilling and the skip button.
     */
    private UserData mUserData;

    // ------------------------------------------------------------------------------------------ //

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // check parent activity
        try {
            mActivity = (StandardLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                StandardLoginActivity.class.getName());
        }

        // init application
        mApplication = (PelladexApplication)mActivity.getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();

        // init user data
        mUserData = mApplication.getUserData();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate
        View view = inflater.inflate(R.layout.fragment_change_user_name, container, false);

        // init views
        mUserNameView1 = (EditText)view.findViewById(R.id.view_user_name_1);
        mUserNameView2 = (EditText)view.findViewById(R.id.view_user_name_2);
        Button changeUserNameButton = (Button)view.findViewById(R.id.button_change_user_name);
        final Button skipButton = (Button)view.findViewById(R.id.button_skip);

        // set click listeners
        changeUserNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptUserNameChange();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null tells the activity that no new name was chosen. The success path
                // makes the same call with the new name.
                mActivity.onUserNameChanged(null);
            }
        });

        // init view if first creation
        if (!mUserData.needsToChangeUserName() && savedInstanceState == null) {
            // get last user data
            mUserNameView1.setText(mUserData.getEMail());
            // Both fields are prefilled with the current address only when no change is required
            // and the fragment is being created for the first time, so a restored fragment keeps
            // the text the user typed.
            mUserNameView2.setText(mUserData.getEMail());
        }

        // This code only ever enables skip. When a change is required, the button keeps whatever
        // state the layout gives it.
        if (!mUserData.needsToChangeUserName()) {
            skipButton.setEnabled(true);
        }

        if (savedInstanceState == null) {
            // focus first field
            mUserNameView1.requestFocus();
        }

        return view;
    }

    @Override
    public void onStart() {
        // Colours are applied on each start, not only when the view is first created.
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
            mUserAccountService = binder.getService();
            // Register callback
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                @Override
                public void onEulaAccepted(PelladexResponseCode responseCode) {
                    // do nothing
                }

                @Override
                public void onUserNameChanged(PelladexResponseCode responseCode) {
                    // Any code other than SUCCESS goes to the error path.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onUserNameChangeSuccess();
                    } else {
                        onUserNameChangeError(responseCode);
                    }
                }

                @Override
                public void onPasswordChanged(PelladexResponseCode responseCode) {
                    // do nothing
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

    private void attemptUserNameChange() {
        // reset errors
        mUserNameView1.setError(null);
        mUserNameView2.setError(null);

        // init values
        String userName1 = mUserNameView1.getText().toString();
        // Both values are compared exactly as typed; only the name later handed to the activity is
        // trimmed.
        String userName2 = mUserNameView2.getText().toString();

        // holds the view that requests focus
        View focusView = null;

        // check first user name
        if (TextUtils.isEmpty(userName1)) {
            mUserNameView1.setError(getResources().getString(R.string.login_error_empty_user_name));
            focusView = mUserNameView1;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(userName1).matches()) {
            // Patterns.EMAIL_ADDRESS must match the whole untrimmed text for the first field to
            // pass.
            mUserNameView1.setError(getResources().getString(R.string.login_error_invalid_user_name));
            focusView = mUserNameView1;
        } else if (TextUtils.isEmpty(userName2)) {
            mUserNameView2.setError(getResources().getString(R.string.login_error_empty_user_name));
            focusView = mUserNameView2;
        } else if (!ObjectUtils.equals(userName1, userName2)) {
            mUserNameView2.setError(getResources().getString(R.string.login_error_compare_user_names));
            focusView = mUserNameView2;
        }

        // A null focusView means the whole chain passed. The chain stops at its first failure, so
        // each tap marks at most one field. For example, a mismatch is reported only after both
        // fields are non-empty and the first is a valid address.
        if (focusView != null) {
            // form field with an error
            focusView.requestFocus();
        } else if (mUserAccountService != null) {
            // perform the user change attempt
            showProgressDialog(false);
            // The service receives the untrimmed first value.
            mUserAccountService.changeUserName(userName1);
        }
    }

    /**
     * The progress dialog is dismissed before the info dialog appears. The activity is told only
     * when the user confirms the dialog.
     */
    private void onUserNameChangeSuccess() {
        // hide progress
        hideProgressDialog();

        // show info
        showInfoDialog();
    }

    private void onUserNameChangeError(PelladexResponseCode errorCode) {
        // hide progress
        hideProgressDialog();

        // show error
        showErrorDialog(errorCode);
    }

    /**
     * Reads the first field again at confirm time and trims it before handing it to the activity.
     */
    @Override
    public void onInfoDialogOk(String tag) {
        // notify activity
        mActivity.onUserNameChanged(mUserNameView1.getText().toString().trim());
    }

    /**
     * The accent colour comes from the branding helper obtained on attach.
     */
    @Override
    public void setViewColors() {
        // init accent color
        int accentColor = mBrandingHelper.getAccentColor();

        // set form colors
        UiUtils.setEditTextBgColor(mUserNameView1, accentColor);
        UiUtils.setEditTextBgColor(mUserNameView2, accentColor);
    }

    /**
     * Fills the base class's title-and-message overload with the user-name strings.
     */
    protected void showInfoDialog() {
        // init title
        String title = getString(R.string.login_message_title_user_name);
        // init message
        String message = getString(R.string.login_message_content_user_name);

        // show info dialog
        showInfoDialog(title, message);
    }


}
