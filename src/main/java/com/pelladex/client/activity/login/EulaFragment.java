/*
 * Handles the EULA step of account setup. On resume it starts and binds UserAccountService and
 * registers a callback once connected. The accept button then asks the service to accept the EULA
 * while a progress dialog is shown. The result comes back through onEulaAccepted and either
 * informs StandardLoginActivity or shows the error code in a dialog. On pause the callback is
 * removed and the service unbound, so binding and callback follow the visible lifetime of the
 * fragment.
 */
package com.pelladex.client.activity.login;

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

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.client.util.UiUtils;
import com.pelladex.rest.PelladexResponseCode;

/**
 * Shows the EULA with an accept button. The acceptance is sent through UserAccountService, and
 * StandardLoginActivity goes on to the next setup step.
 */
public class EulaFragment extends AccountSetupFragment {

    private Button mAcceptButton;

    /**
     * Set in onAttach together with mApplication, so every later lifecycle method can use them.
     */
    private StandardLoginActivity mActivity;
    private PelladexApplication mApplication;
    protected BrandingHelper mBrandingHelper;
    private UserAccountService mUserAccountService;

    // ------------------------------------------------------------------------------------------ //

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // check parent activity
        try {
            // The host must be a StandardLoginActivity because onEulaAccepted is called on it.
            mActivity = (StandardLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    StandardLoginActivity.class.getName());
        }

        // init application
        mApplication = (PelladexApplication) mActivity.getApplication();
        // The branding colors are read in onStart, so the helper must be set here, before the view
        // is shown.
        mBrandingHelper = mApplication.getBrandingHelper();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate
        View view = inflater.inflate(R.layout.fragment_eula, container, false);

        // init views
        mAcceptButton = (Button) view.findViewById(R.id.button_accept_eula);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // perform the acceptance, once the service is connected
                if (mUserAccountService != null) {
                    // A click before onServiceConnected does nothing, so no progress dialog is
                    // shown without a request behind it.
                    showProgressDialog(false);
                    mUserAccountService.acceptEula();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // set view colors
        setViewColors();
    }

    @Override
    public void onResume() {
        super.onResume();
        // start and bind service
        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        mActivity.bindService(new Intent(mActivity, UserAccountService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unbind service
        if (mUserAccountService != null) {
            // The callback is cleared before unbinding so later results are held by the service.
            mUserAccountService.setCallback(null);
        }
        // Unbinding on every pause matches the bind done on every resume.
        mActivity.unbindService(mServiceConnection);
    }

    // ------------------------------------------------------------------------------------------ //

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get service instance
            UserAccountService.UserAccountServiceBinder binder =
                    (UserAccountService.UserAccountServiceBinder) service;
            // Each resume leads to a new connection, which sets the callback again and replaces
            // the null set in onPause.
            mUserAccountService = binder.getService();
            // Register callback
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                @Override
                public void onEulaAccepted(PelladexResponseCode responseCode) {
                    // Only SUCCESS counts as accepted; every other code goes to the error dialog.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onEulaAcceptSuccess();
                    } else {
                        onEulaAcceptError(responseCode);
                    }
                }

                // The callback covers all account requests of the service; this step reacts only
                // to the EULA result.
                @Override
                public void onUserNameChanged(PelladexResponseCode responseCode) {
                    // do nothing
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

    private void onEulaAcceptSuccess() {
        // hide progress
        hideProgressDialog();

        // notify activity
        mActivity.onEulaAccepted();
    }

    /**
     * Both outcomes first hide the progress dialog that the click opened.
     */
    private void onEulaAcceptError(PelladexResponseCode errorCode) {
        // hide progress
        hideProgressDialog();

        // show error
        showErrorDialog(errorCode);
    }

    /**
     * Runs from onStart, after onCreateView has set mAcceptButton.
     */
    @Override
    public void setViewColors() {
        // set button color
        UiUtils.setButtonBgColor(mAcceptButton, mBrandingHelper.getAccentColor());
    }
}
