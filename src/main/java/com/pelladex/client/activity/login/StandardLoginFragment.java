/*
 * Builds the login form (user name, password, optional authentication-method spinner,
 * reset-password link) and submits the credentials through a bound AuthService. The service is
 * started and bound in onResume and unbound in onPause, and its callback routes each
 * standard-login result to onLoginSuccess or onLoginFailure. Those close the progress dialog and
 * either hand the trimmed user name to the host activity or show the error. The host must be a
 * StandardLoginActivity, since onAttach casts the context to it and its callbacks decide the next
 * screen. Only the SQL and AD methods offered by the server appear as choices.
 */
package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.client.util.UiUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays login screen allowing user to enter user name, password and authentication method.
 * User name and password are validated using {@link AuthService}.
 *
 * @see StandardLoginActivity
 */
public class StandardLoginFragment extends AccountSetupFragment {

    /**
     * Set in onAttach and used to report login, reset-password and service calls back to the host.
     */
    private StandardLoginActivity mActivity;
    private PelladexApplication mApplication;

    protected BrandingHelper mBrandingHelper;

    private EditText mUserNameView;
    private EditText mPasswordView;
    private Spinner mAuthMethodView;
    private ArrayAdapter<AuthMethod> mAuthMethodsAdapter;
    private View mResetPasswordContainer;

    private AuthService mAuthService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check if parent activity is a StandardLoginActivity
        try {
            // A host of any other type fails here with a message naming the required class.
            mActivity = (StandardLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    StandardLoginActivity.class.getName());
        }

        mApplication = (PelladexApplication) mActivity.getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        ServerData serverData = mApplication.getServerData();

        // Inflate view
        view = inflater.inflate(R.layout.fragment_standard_login, container, false);

        mUserNameView = (EditText) view.findViewById(R.id.view_user_name);

        mPasswordView = (EditText) view.findViewById(R.id.view_password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean ret;

                // Login runs for the IME action id R.id.login or for IME_NULL, which is what a
                // hardware Enter key delivers.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    // Perform login
                    attemptLogin();
                    ret = true;
                } else {
                    ret = false;
                }

                return ret;
            }
        });

        // Init authentication methods
        List<AuthMethod> authMethods = new ArrayList<>();
        // Server methods keep their order, but only keys equal to SQL or AD become items, so the
        // list can end up empty.
        for (String s : serverData.getAuthMethods()) {
            if (ObjectUtils.equals(s, PelladexConstants.AuthMethods.SQL)) {
                authMethods.add(new AuthMethod(s, getString(R.string.login_method_sql)));
            }
            if (ObjectUtils.equals(s, PelladexConstants.AuthMethods.AD)) {
                authMethods.add(new AuthMethod(s, getString(R.string.login_method_ad)));
            }
        }

        mAuthMethodView = (Spinner) view.findViewById(R.id.view_method);
        // The spinner is hidden unless there are two or more methods; with one it is still
        // selected and sent, with none the method sent is null.
        mAuthMethodView.setVisibility(authMethods.size() > 1 ? View.VISIBLE : View.GONE);

        mAuthMethodsAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, authMethods);
        mAuthMethodsAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mAuthMethodView.setAdapter(mAuthMethodsAdapter);
        mAuthMethodView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Auth method selection determines visibility of "reset password" feature
                AuthMethod am = mAuthMethodsAdapter.getItem(position);
                // The reset-password link is offered only for the SQL method; for AD or no
                // selection it is hidden.
                mResetPasswordContainer.setVisibility((am != null && am.key.equals(PelladexConstants.AuthMethods.SQL)) ?
                        View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Button loginButton = (Button) view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Reset password
        mResetPasswordContainer = view.findViewById(R.id.container_reset_password);
        // Initial visibility follows the first item, which the spinner selects by default; an
        // empty list hides the link.
        AuthMethod am = mAuthMethodsAdapter.getCount() > 0 ? mAuthMethodsAdapter.getItem(0) : null;
        mResetPasswordContainer.setVisibility((am != null && am.key.equals(PelladexConstants.AuthMethods.SQL)) ?
                View.VISIBLE : View.GONE);

        TextView resetPasswordButton = (TextView) view.findViewById(R.id.button_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The untrimmed text from the field is passed on, unlike in attemptLogin.
                mActivity.onResetPassword(mUserNameView.getText().toString());
            }
        });

        // Pre-fill user name of stored auth data, if available
        if (savedInstanceState == null) {
            AuthData authData = mApplication.getAuthData();
            String userName = authData != null ? authData.getUserName() : null;
            // Focus goes to the first field that still needs input: the user name when none is
            // stored, otherwise the password.
            if (userName == null) {
                mUserNameView.requestFocus();
            } else {
                mUserNameView.setText(userName);
                mPasswordView.requestFocus();
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Applies the branding accent color to both input fields each time the fragment starts.
        setViewColors();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start & bind data service
        mActivity.startService(new Intent(mActivity, AuthService.class));
        mActivity.bindService(new Intent(mActivity, AuthService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The callback is cleared before unbinding so the service no longer calls into this
        // fragment while it is paused.
        if (mAuthService != null) {
            mAuthService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    /**
     * Does nothing before the view exists; for a non-null name the cursor is placed after its last
     * character.
     */
    public void setUserName(String userName) {
        if (mUserNameView != null) {
            mUserNameView.setText(userName);
            if (userName != null) {
                mUserNameView.setText(userName);
                mUserNameView.setSelection(userName.length());
            }
        }
    }

    /**
     * Old errors are cleared first, then the trimmed user name and the untrimmed password are
     * checked in that order, and only the first failing field gets an error and focus.
     */
    private void attemptLogin() {
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        String userName = mUserNameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        AuthMethod authMethod = (AuthMethod) mAuthMethodView.getSelectedItem();
        String method = authMethod != null ? authMethod.key : null;

        if (userName.isEmpty()) {
            // Error - missing user name
            mUserNameView.setError(getResources().getString(R.string.login_error_empty_user_name));
            mUserNameView.requestFocus();
        } else if (password.isEmpty()) {
            // Error - missing password
            mPasswordView.setError(getResources().getString(R.string.login_error_empty_password));
            mPasswordView.requestFocus();
        } else if (mAuthService != null) {
            // Perform login in background and display progress indicator
            showProgressDialog(true);
            AuthData authData = new AuthData(userName, password, method, null);
            mAuthService.standardLogin(authData);
        }
    }

    public void onLoginSuccess() {
        hideProgressDialog();
        // The name is read again from the field and trimmed the same way as in attemptLogin, so
        // the activity compares it against the name it last stored.
        mActivity.onLoginSuccess(mUserNameView.getText().toString().trim());
    }

    public void onLoginFailure(PelladexResponseCode errorCode) {
        hideProgressDialog();

        // Wrong credentials are shown inline on the password field; every other response code is
        // shown as a long toast.
        switch (errorCode) {
            case AUTH_INVALID_USERNAME_PASSWORD:
                mPasswordView.setError(getResources().getString(errorCode.getTextResId()));
                break;
            default:
                Toast.makeText(getContext(), errorCode.getTextResId(), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onProgressDialogCancel(String fragmentTag) {
        mAuthService.cancelStandardLogin();
    }

    @Override
    public void setViewColors() {
        int accentColor = mBrandingHelper.getAccentColor();
        UiUtils.setEditTextBgColor(mUserNameView, accentColor);
        UiUtils.setEditTextBgColor(mPasswordView, accentColor);
    }

    /**
     * Only the standard-login result is handled; the server-data and OAuth callbacks are left
     * empty.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Initialize callback
            AuthService.AuthServiceBinder binder = (AuthService.AuthServiceBinder) service;
            mAuthService = binder.getService();
            mAuthService.setCallback(new AuthService.Callback() {
                @Override
                public void onServerDataFetched(PelladexResponseCode responseCode) {
                }

                @Override
                public void onStandardLoginCompleted(PelladexResponseCode responseCode) {
                    // Any code other than SUCCESS counts as a failure and goes to onLoginFailure.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onLoginSuccess();
                    } else {
                        onLoginFailure(responseCode);
                    }
                }

                @Override
                public void onOAuthLoginCompleted(PelladexResponseCode responseCode) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Spinner item pairing the key sent to the service with its display label; toString returns
     * the label because ArrayAdapter shows each item's toString.
     */
    private static class AuthMethod {
        public final String key;
        public final String text;

        public AuthMethod(String key, String text) {
            this.key = key;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
