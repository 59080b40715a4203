/*
 * Lets the user choose the server to sign in to. The typed address is validated on every edit. The
 * button fetches the server's data through AuthService and, on success, downloads its branding
 * through BrandingService. Both services are started and bound in onResume and unbound in onPause,
 * and each callback feeds the next step. The progress dialog stays up across both steps. Either
 * branding outcome dismisses it and hands the lower-cased server name to the hosting
 * LoginActivity, while a failed data fetch shows an error dialog instead.
 */
package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.service.branding.BrandingService;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.util.UiUtils;
import com.pelladex.client.util.ValidationUtils;
import com.pelladex.instabrand.InstabrandResponseCode;
import com.pelladex.rest.PelladexResponseCode;

import java.util.Locale;

/**
 * The fragment is its own TextWatcher, so every edit of the address re-runs validation and resets
 * the button state.
 */
public class ChangeServerFragment extends AccountSetupFragment implements TextWatcher {

    private EditText mServerNameView;
    /**
     * Kept as a field so afterTextChanged can enable or disable it.
     */
    private Button mChangeServerButton;

    private LoginActivity mActivity;
    private PelladexApplication mApplication;
    protected BrandingHelper mBrandingHelper;
    /**
     * Null until its connection reports in; the result of each branding download arrives on the
     * callback registered on it.
     */
    private BrandingService mBrandingService;
    /**
     * Null until its connection reports in; the click handler checks for this before starting a
     * fetch.
     */
    private AuthService mAuthService;

    // ------------------------------------------------------------------------------------------ //

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // check parent activity
        try {
            // The cast exception is rethrown with a message naming the activity class the fragment
            // requires.
            mActivity = (LoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    LoginActivity.class.getName());
        }

        // init application
        mApplication = (PelladexApplication)mActivity.getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate
        View view = inflater.inflate(R.layout.fragment_change_server, container, false);

        // init views
        mServerNameView = (EditText)view.findViewById(R.id.view_server_name);
        // The watcher is added before the setText below, so the restored address is validated at
        // once and the button state matches it.
        mServerNameView.addTextChangedListener(this);
        mChangeServerButton = (Button)view.findViewById(R.id.button_change_server_name);

        // set click listeners
        mChangeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // a tap before the auth service is connected does nothing
                if (mAuthService == null) {
                    return;
                }
                // show progress
                showProgressDialog(true);
                // fetch server data
                executeFetchServerData(mServerNameView.getText().toString());
            }
        });

        // init views with current data
        if (savedInstanceState == null) {
            // get last server url
            String serverUrl = mApplication.getSettings().getServerName();
            // init view
            mServerNameView.requestFocus();
            // Prefills the stored server name. Calling setSelection with its length puts the
            // cursor at the end, for example at index 10 for a ten-character name.
            mServerNameView.setText(serverUrl);
            mServerNameView.setSelection(serverUrl.length());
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
        super.onResume();
        // start and bind services
        mActivity.startService(new Intent(mActivity, AuthService.class));
        // Each service has its own connection object, so the two are bound and unbound
        // independently.
        mActivity.bindService(new Intent(mActivity, AuthService.class),
                mAuthServiceConnection, Context.BIND_AUTO_CREATE);
        // Starting each service before binding keeps it alive as a started service when onPause
        // unbinds.
        mActivity.startService(new Intent(mActivity, BrandingService.class));
        mActivity.bindService(new Intent(mActivity, BrandingService.class),
                mBrandingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unbind services
        if (mAuthService != null) {
            // Each callback is checked separately because one service may be connected while the
            // other is not.
            mAuthService.setCallback(null);
        }
        mActivity.unbindService(mAuthServiceConnection);
        if (mBrandingService != null) {
            mBrandingService.setCallback(null);
        }
        mActivity.unbindService(mBrandingServiceConnection);
    }

    // ------------------------------------------------------------------------------------------ //

    private ServiceConnection mAuthServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service instance
            AuthService.AuthServiceBinder binder =
                    (AuthService.AuthServiceBinder)service;
            // Casting the binder to the service's own binder type gives direct access to the
            // service instance.
            mAuthService = binder.getService();

            // register callback
            mAuthService.setCallback(new AuthService.Callback() {
                @Override
                public void onServerDataFetched(PelladexResponseCode responseCode) {
                    // Success moves on to the branding download; any other code ends the flow with
                    // an error dialog.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onFetchServerDataSuccess();
                    } else {
                        onFetchServerDataFailure(responseCode);
                    }
                }

                @Override
                public void onStandardLoginCompleted(PelladexResponseCode responseCode) {
                    // do nothing
                }

                @Override
                public void onOAuthLoginCompleted(PelladexResponseCode responseCode) {
                    // do nothing
                }

            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // do nothing
        }
    };

    private ServiceConnection mBrandingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service instance
            BrandingService.ServiceBinder binder = (BrandingService.ServiceBinder)service;
            // Casting the binder to the service's own binder type gives direct access to the
            // service instance.
            mBrandingService = binder.getService();

            // register callback
            mBrandingService.setCallback(new BrandingService.Callback() {
                @Override
                public void onBrandingLoaded(InstabrandResponseCode responseCode) {
                    // Both branches end in a method that completes the server change, so a
                    // branding failure does not stop the switch.
                    if (responseCode == InstabrandResponseCode.SUCCESS) {
                        onDownloadBrandingSuccess();
                    } else {
                        onDownloadBrandingFailure(responseCode);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // do nothing
        }
    };

    // ------------------------------------------------------------------------------------------ //

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    /**
     * Runs after every edit, including the setText in onCreateView. Empty text only disables the
     * button without flagging the field. Text that fails checkIsValidServerUrl both flags the
     * field and disables the button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // check if input is valid
        String url = s.toString();

        // set error
        if (url.length() == 0) {
            mChangeServerButton.setEnabled(false);
        } else if (!ValidationUtils.checkIsValidServerUrl(url)) {
            mServerNameView.setError(getResources().getString(R.string.message_e_invalid_server_url));
            mChangeServerButton.setEnabled(false);
        } else {
            mChangeServerButton.setEnabled(true);
        }
    }

    // ------------------------------------------------------------------------------------------ //

    private void executeFetchServerData(String serverUrl) {
        // The result arrives later through onServerDataFetched on the callback registered with the
        // auth service.
        mAuthService.fetchServerData(serverUrl);
    }

    /**
     * The progress dialog stays up. The name is read again from the field, lower-cased, rather
     * than being passed along from the click.
     */
    public void onFetchServerDataSuccess() {
        // get server url
        String serverName = getServerName();

        // download branding
        executeDownloadBranding(serverName);
    }

    /**
     * A failed fetch ends the flow here, and the activity is not notified.
     */
    public void onFetchServerDataFailure(PelladexResponseCode errorCode) {
        // hide progress
        hideProgressDialog();

        // show error
        showErrorDialog(errorCode);
    }

    /**
     * The result arrives later through onBrandingLoaded on the callback registered with the
     * branding service.
     */
    private void executeDownloadBranding(String serverUrl) {
        mBrandingService.downloadBranding(serverUrl);
    }

    /**
     * Success dismisses the progress dialog and passes the lower-cased field text to the activity.
     */
    public void onDownloadBrandingSuccess() {
        // hide progress
        hideProgressDialog();

        // get server url
        String serverName = getServerName();

        // notify activity
        mActivity.onChangeServer(serverName);
    }

    /**
     * Ends exactly as the success path does; the error code is not used.
     */
    public void onDownloadBrandingFailure(InstabrandResponseCode errorCode) {
        // hide progress
        hideProgressDialog();

        // get server url
        String serverName = getServerName();

        // notify activity
        mActivity.onChangeServer(serverName);
    }

    /**
     * Replaces the base class's empty handler. Both cancel calls are made whichever step is
     * running.
     */
    @Override
    public void onProgressDialogCancel(String tag) {
        // cancel fetch server data
        mAuthService.cancelFetchServerData();
        // cancel download branding
        mBrandingService.cancelDownloadBranding();
    }

    /**
     * The accent colour comes from the branding helper obtained on attach.
     */
    @Override
    public void setViewColors() {
        // init accent color
        int accentColor = mBrandingHelper.getAccentColor();

        // set server name colors
        UiUtils.setEditTextBgColor(mServerNameView, accentColor);
    }

    /**
     * Lower-casing with Locale.ROOT makes the result independent of the device language; for
     * example, "Server.Local" becomes "server.local". The text is not trimmed.
     */
    private String getServerName() {
        // init server name
        String serverName = mServerNameView.getText().toString();
        // get lower case
        return serverName.toLowerCase(Locale.ROOT);
    }

}
