/*
 * Asks for an existing encryption password and has the user account service check it against the
 * stored key pair. On success the hosting activity closes, and on failure the error is shown.
 * onResume starts and binds the service, and onServiceConnected registers a callback. The button
 * runs attemptCheckKeyPair, which shows a progress dialog and calls checkKeyPair. The result comes
 * back through onKeyPairChecked to the success or error handler. onPause detaches the callback and
 * unbinds.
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
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.client.util.UiUtils;
import com.pelladex.rest.PelladexResponseCode;

/**
 * The host must be an EncryptSetupActivity, which onAttach enforces. The progress, error and info
 * dialog helpers used here are inherited rather than defined in this class.
 */
public class EncryptEnterPasswordFragment extends AccountSetupFragment {

    // Member variables
    private EncryptSetupActivity mActivity;

    private PelladexApplication mApplication;

    /**
     * Stays null until onServiceConnected runs, which is why attemptCheckKeyPair and onPause test
     * it before use.
     */
    private UserAccountService mUserAccountService;

    // Branding
    protected BrandingHelper mBrandingHelper;

    // UI references
    private EditText mPasswordView;

    // Listeners
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because the binding is to UserAccountService, whose binder
            // exposes the service instance.
            UserAccountService.UserAccountServiceBinder binder =
                    (UserAccountService.UserAccountServiceBinder) service;
            mUserAccountService = binder.getService();
            // Each new connection registers a fresh callback, replacing any earlier one. Only
            // onKeyPairChecked does anything on this screen; the other events are ignored.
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
                }

                @Override
                public void onKeyPairChecked(PelladexResponseCode errorCode) {
                    // SUCCESS closes the activity. CRYPTO_PASSWORD_INVALID becomes an inline field
                    // error, and every other code goes to an error dialog.
                    if(errorCode == PelladexResponseCode.SUCCESS) {
                        onCheckKeyPairSuccess();
                    }else{
                        onCheckKeyPairError(errorCode);
                    }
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
            // Turns a wrong host into a ClassCastException whose message names the required
            // activity class.
            mActivity = (EncryptSetupActivity) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement " + EncryptSetupActivity.class.getName());
        }

        // Get app
        mApplication = (PelladexApplication) mActivity.getApplication();

        // Get branding helper
        mBrandingHelper = mApplication.getBrandingHelper();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_encrypt_enter_password, container, false);

        // Init view references
        mPasswordView = (EditText) view.findViewById(R.id.view_password);

        // Init listeners
        Button enterPasswordButton = (Button) view.findViewById(R.id.button);
        enterPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptCheckKeyPair();
            }
        });

        // Set focus to password field
        if(savedInstanceState == null) {
            // Focus is requested only on first creation, so a recreated fragment keeps whatever
            // focus state was restored.
            mPasswordView.requestFocus();
        }

        return view;
    }

    @Override
    public void onStart() {
        // Runs on every start, so the branding accent color is reapplied each time the fragment
        // becomes visible again.
        super.onStart();

        // Init view
        setViewColors();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connect to user account service
        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        // The service is started before it is bound, so it keeps running after the unbind in
        // onPause. Binding in onResume and unbinding in onPause keeps the two calls paired.
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unbind user account service
        if(mUserAccountService != null){
            // The callback is cleared before unbinding, so the service stops holding a callback
            // into this paused fragment.
            mUserAccountService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    // Attempt check key pair
    private void attemptCheckKeyPair(){
        // Reset errors
        mPasswordView.setError(null);

        // Get values from UI
        String password = mPasswordView.getText().toString();

        // There is no local check here; even an empty password is passed on. The progress dialog
        // stays up until onKeyPairChecked reports back. A tap before the service is connected
        // does nothing.
        if (mUserAccountService != null) {
            showProgressDialog(false);
            mUserAccountService.checkKeyPair(password);
        }
    }

    /**
     * Hides the progress dialog and closes the setup activity; no confirmation is shown for a
     * correct password.
     */
    private void onCheckKeyPairSuccess(){
        // Hide progress dialog
        hideProgressDialog();

        // Finish activity
        mActivity.finish();
    }

    /**
     * An invalid password is shown on the field itself so the user can retype it. Any other
     * failure, such as a service error, goes to a dialog instead.
     */
    private void onCheckKeyPairError(PelladexResponseCode errorCode){
        // Hide progress dialog
        hideProgressDialog();

        // Show error
        if(errorCode == PelladexResponseCode.CRYPTO_PASSWORD_INVALID) {
            showErrorMessage(errorCode);
        }else{
            showErrorDialog(errorCode);
        }
    }

    // Color handling
    @Override
    public void setViewColors(){
        // Colors
        int accentColor = mBrandingHelper.getAccentColor();

        // Set colors
        UiUtils.setEditTextBgColor(mPasswordView, accentColor);
    }

    // Error handling
    private void showErrorMessage(PelladexResponseCode errorCode){
        // The message text is the string resource linked to the response code.
        mPasswordView.setError(getResources().getString(errorCode.getTextResId()));
    }

}
