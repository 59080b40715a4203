/*
 * Lets the user choose a new encryption password, checks it locally, and has the user account
 * service generate a key pair from it. The service is bound in onResume, gets a callback on
 * connect and is unbound in onPause. The callback acts only on onKeyPairGenerated.
 * attemptGenerateKeyPair runs its checks in order and stops at the first failure, setting that
 * field's error and focus. Success shows an info dialog, and confirming it through onInfoDialogOk
 * finishes the activity. A failure shows an error dialog.
 */
package com.pelladex.client.activity.crypto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.activity.login.AccountSetupFragment;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.client.util.UiUtils;
import com.pelladex.client.util.ValidationUtils;
import com.pelladex.rest.PelladexResponseCode;

/**
 * The host must be an EncryptSetupActivity, which onAttach enforces. The dialogs come from
 * inherited helpers.
 */
public class EncryptSetPasswordFragment extends AccountSetupFragment {

    // Member variables
    private EncryptSetupActivity mActivity;

    private PelladexApplication mApplication;

    /**
     * Null until the service connects; attemptGenerateKeyPair proceeds only once it is set.
     */
    private UserAccountService mUserAccountService;

    // Branding
    protected BrandingHelper mBrandingHelper;

    // Member variables
    private ServerData mServerData;

    // UI references
    private EditText mPasswordView1;

    /**
     * Confirmation field, compared with the first field before any key pair is generated.
     */
    private EditText mPasswordView2;

    // Listeners
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            UserAccountService.UserAccountServiceBinder binder =
                    (UserAccountService.UserAccountServiceBinder) service;
            mUserAccountService = binder.getService();
            // Of the callback events, only onKeyPairGenerated is handled here.
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                @Override
                public void onEulaAccepted(PelladexResponseCode errorCode) {
                }

                @Override
                public void onUserNameChanged(PelladexResponseCode errorCode) {
                }

                @Override
                public void onPasswordChanged(PelladexResponseCode errorCode) {
                }

                @Override
                public void onPasswordResetSend(PelladexResponseCode errorCode) {
                }

                @Override
                public void onKeyPairGenerated(PelladexResponseCode errorCode) {
                    // SUCCESS leads to the info dialog and any other code to an error dialog.
                    // Unlike the enter-password screen, no error is shown inline.
                    if(errorCode == PelladexResponseCode.SUCCESS) {
                        onGenerateKeyPairSuccess();
                    }else{
                        onGenerateKeyPairError(errorCode);
                    }
                }

                @Override
                public void onKeyPairChecked(PelladexResponseCode errorCode) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    // Business methods
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Get activity
        try{
            // Turns a wrong host into a ClassCastException that names the required activity class.
            mActivity = (EncryptSetupActivity) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement " + EncryptSetupActivity.class.getName());
        }

        // Get app
        mApplication = (PelladexApplication) mActivity.getApplication();

        // Get branding helper
        mBrandingHelper = mApplication.getBrandingHelper();

        // Get server data
        mServerData = mApplication.getServerData();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager adds the view to the container.
        View view = inflater.inflate(R.layout.fragment_encrypt_set_password, container, false);

        // Init view references
        mPasswordView1 = (EditText) view.findViewById(R.id.view_password_1);
        mPasswordView2 = (EditText) view.findViewById(R.id.view_password_2);

        // Init listeners
        Button setPasswordButton = (Button) view.findViewById(R.id.button);
        setPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            attemptGenerateKeyPair();
            }
        });

        // Set focus to password field
        if(savedInstanceState == null) {
            // The first field gets focus only on first creation, so restored focus survives
            // recreation.
            mPasswordView1.requestFocus();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Init view
        setViewColors();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connect to user account service
        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        // Starting before binding keeps the service alive after the unbind in onPause.
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unbind user account service
        if(mUserAccountService != null){
            // Cleared before unbinding so the service no longer calls into this paused fragment.
            mUserAccountService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    // Attempt generate key pair
    private void attemptGenerateKeyPair(){
        // Reset errors
        mPasswordView1.setError(null);
        // Both fields are cleared because an earlier attempt may have flagged either one; each
        // attempt sets at most one new error.
        mPasswordView2.setError(null);

        // Get values from UI
        String password1 = mPasswordView1.getText().toString();
        String password2 = mPasswordView2.getText().toString();

        // Check password
        if(password1.isEmpty()){
            // Emptiness is checked first, so an empty field gets its own message rather than the
            // security-check message.
            mPasswordView1.setError(getResources().getString(R.string.encrypt_error_empty_password));
            mPasswordView1.requestFocus();
        }else if(! ValidationUtils.checkIsPasswordSecure(password1, false)){
            // This basic check always applies, whatever the server allows.
            mPasswordView1.setError(getResources().getString(R.string.encrypt_error_invalid_password));
            mPasswordView1.requestFocus();
        }else if(!mServerData.isAllowWeakPasswords() &&
                !ValidationUtils.checkIsPasswordSecure(password1, true)){
            // The stricter check runs only when the server data disallows weak passwords. If weak
            // passwords are allowed, a password that passes the basic check moves on even if it
            // would fail this one.
            mPasswordView1.setError(getResources().getString(R.string.encrypt_error_invalid_strong_password));
            mPasswordView1.requestFocus();

        // Check compare password
        }else if(password2.isEmpty()){
            // The confirmation field is checked only once the first password has passed every
            // check.
            mPasswordView2.setError(getResources().getString(R.string.encrypt_error_empty_password));
            mPasswordView2.requestFocus();
        }else if(! ObjectUtils.equals(password1, password2)){
            // Equal passwords are required, so the single password1 sent below is the one the user
            // typed twice.
            mPasswordView2.setError(getResources().getString(R.string.encrypt_error_compare_passwords));
            mPasswordView2.requestFocus();

        // Generate key pair
        }else if(mUserAccountService != null){
            // Reached only when every check passed, so password1 equals password2, and the service
            // is connected; a tap before that does nothing.
            showProgressDialog(false);
            // Progress stays up until onKeyPairGenerated reports the result.
            mUserAccountService.generateKeyPair(password1);
        }
    }

    /**
     * The activity stays open here; it finishes only when the user confirms the info dialog.
     */
    private void onGenerateKeyPairSuccess(){
        // Hide progress dialog
        hideProgressDialog();

        // Show info dialog
        showInfoDialog();
    }

    /**
     * Every failure code is shown in a dialog, and the fields keep their input for another try.
     */
    private void onGenerateKeyPairError(PelladexResponseCode errorCode){
        // Hide progress dialog
        hideProgressDialog();

        // Show error
        showErrorDialog(errorCode);
    }

    /**
     * The dialog tag is not checked, so acknowledging any info dialog from this fragment closes
     * the activity.
     */
    @Override
    public void onInfoDialogOk(String dialogTag) {
        // Finish activity
        mActivity.finish();
    }

    // Color handling
    @Override
    public void setViewColors(){
        // Colors
        int accentColor = mBrandingHelper.getAccentColor();

        // Set colors
        UiUtils.setEditTextBgColor(mPasswordView1, accentColor);
        // Both fields get the same accent color so they match.
        UiUtils.setEditTextBgColor(mPasswordView2, accentColor);
    }

    // Info handling
    protected void showInfoDialog(){
        // Show confirm dialog
        String title = getString(R.string.encrypt_message_title_password);
        String message = getString(R.string.encrypt_message_content_password);
        // Passes the title and message to the inherited two-argument showInfoDialog; confirming it
        // leads to onInfoDialogOk.
        showInfoDialog(title, message);
    }

}
