/*
 * Lets the user set a new password on the login screen. It checks the entry locally, then sends it
 * through a bound UserAccountService and shows a progress dialog until the service calls back. The
 * result code and an in-flight flag live in fields and in the instance state, so after recreation
 * onResume shows the same info or error dialog again and reopens the progress dialog. onResume
 * starts the service (unless a call is running) and binds it; onPause detaches the callback,
 * unbinds, and stops the service only when no call is active. On success, once the user confirms,
 * the activity's onPasswordChanged runs.
 */
package eu.symevia.sds.client.login;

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

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsUtils;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.client.service.UserAccountService;
import eu.symevia.sds.rest.SdsResponseCode;

public class ChangePasswordFragment extends Fragment {
	/**
	 * Bundle keys; the stored code is saved as its number, and a missing key reads back as 0,
	 * meaning no code.
	 */
	private static final String STATE_ERROR_CODE = "error_code";
	private static final String STATE_SERVICE_CALL_ACTIVE = "service_call_active";
	private LoginActivity mActivity;
	private ServerData mServerData;
	private EditText mPasswordView1;
	private EditText mPasswordView2;
	private UserAccountService mUserAccountService;
	private ProgressDialog mProgressDialog;
	private AlertDialog mErrorDialog;
	private AlertDialog mInfoDialog;

	/**
	 * Last result from the service, kept until the user closes the dialog showing it; null when
	 * nothing is pending.
	 */
	private SdsResponseCode mServiceResponseCode;
	/**
	 * True from sending the request until onPasswordChanged arrives; it decides whether onPause
	 * may stop the service and whether onResume reopens the progress dialog.
	 */
	private boolean mIsServiceCallActive = false;

	/**
	 * On connection the fragment takes the service instance and registers as its callback; only
	 * the password-change result is handled, the other events do nothing here.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder) service;
			mUserAccountService = binder.getService();
			mUserAccountService.setCallback(new UserAccountService.Callback() {
				@Override
				public void onEulaAccepted(SdsResponseCode responseCode) {
				}

				@Override
				public void onUserNameChanged(SdsResponseCode responseCode) {
				}

				@Override
				public void onPasswordChanged(SdsResponseCode responseCode) {
					// The flag is cleared before the dialogs so a later pause stops the service
					// normally; the code is stored so the matching dialog can be shown again after
					// recreation.
					mIsServiceCallActive = false;
					mProgressDialog.dismiss();
					mServiceResponseCode = responseCode;
					if (responseCode == SdsResponseCode.SUCCESS) {
						showInfoDialog();
					} else {
						showErrorDialog(responseCode);
					}
				}

				@Override
				public void onPasswordResetSend(SdsResponseCode responseCode) {
				}

				@Override
				public void onKeyPairChecked(SdsResponseCode responseCode) {
				}

				@Override
				public void onKeyPairGenerated(SdsResponseCode responseCode) {
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mActivity = (LoginActivity) context;
		} catch (ClassCastException e) {
			// A failed cast is rethrown with a message naming the activity class this fragment
			// needs.
			throw new ClassCastException(context.toString() + " must implement " + LoginActivity.class.getName());
		}
		SdsApplication application = (SdsApplication) mActivity.getApplication();
		mServerData = application.getServerData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A missing key yields 0 and restores to null; any other number is mapped back through
			// SdsResponseCode.getErrorCode.
			int errorCode = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
			mServiceResponseCode = (errorCode != 0) ? SdsResponseCode.getErrorCode(errorCode) : null;
			mIsServiceCallActive = savedInstanceState.getBoolean(STATE_SERVICE_CALL_ACTIVE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_password, container, false);

		mPasswordView1 = (EditText) view.findViewById(R.id.view_password_1);
		mPasswordView2 = (EditText) view.findViewById(R.id.view_password_2);

		Button changePasswordButton = (Button) view.findViewById(R.id.button_change_password);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptPasswordChange();
			}
		});

		// Not cancelable, so it goes away only when the result arrives or the fragment pauses.
		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setMessage(getResources().getString(R.string.login_progress));
		mProgressDialog.setCancelable(false);

		// Initial focus is set only on first creation, not again after recreation.
		if (savedInstanceState == null) {
			mPasswordView1.requestFocus();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Positive code numbers bring back the info dialog, negative ones the error dialog; 0 or
		// null shows nothing.
		if ((mServiceResponseCode != null) && (mServiceResponseCode.getNumber() > 0)) {
			showInfoDialog();
		} else if ((mServiceResponseCode != null) && (mServiceResponseCode.getNumber() < 0)) {
			showErrorDialog(mServiceResponseCode);
		}
		if (mIsServiceCallActive) {
			mProgressDialog.show();
		} else {
			// only start service if there is no running service call
			mActivity.startService(new Intent(mActivity, UserAccountService.class));
		}
		// Binding happens on every resume and is undone in every onPause, so the callback is
		// registered again each time the fragment returns.
		mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The info dialog has no dismiss listener, so its stored code survives this dismissal and
		// onResume shows it again.
		if ((mInfoDialog != null) && mInfoDialog.isShowing()) {
			mInfoDialog.dismiss();
		}
		if ((mErrorDialog != null) && mErrorDialog.isShowing()) {
			// Without its dismiss listener the stored code stays for onResume.
			mErrorDialog.setOnDismissListener(null);
			mErrorDialog.dismiss();
		}
		// The callback is detached first so a result arriving while paused does not reach this
		// fragment. The binding made in onResume is undone even before a connection was made.
		if (mUserAccountService != null) {
			mUserAccountService.setCallback(null);
		}
		mActivity.unbindService(mServiceConnection);
		// Only the dialog is hidden while a call runs; the flag stays true, so onResume shows it
		// again.
		if (mIsServiceCallActive) {
			mProgressDialog.dismiss();
		} else {
			// only stop service if there is no running service call
			mActivity.stopService(new Intent(mActivity, UserAccountService.class));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-null code is written; without the key onCreate restores null.
		if (mServiceResponseCode != null) {
			outState.putInt(STATE_ERROR_CODE, mServiceResponseCode.getNumber());
		}
		outState.putBoolean(STATE_SERVICE_CALL_ACTIVE, mIsServiceCallActive);
	}

	/**
	 * Checks stop at the first failure, which marks that field and focuses it: first field
	 * non-empty, isPasswordSecure with false, then with true unless the server allows weak
	 * passwords, second field non-empty, both fields equal.
	 */
	private void attemptPasswordChange() {
		// Reset errors.
		mPasswordView1.setError(null);
		mPasswordView2.setError(null);

		// Store values at the time of the check.
		String password1 = mPasswordView1.getText().toString();
		String password2 = mPasswordView2.getText().toString();

		// Check whether the user has entered a password.
		if (password1.isEmpty()) {
			mPasswordView1.setError(getResources().getString(R.string.login_error_empty_password));
			mPasswordView1.requestFocus();
		} else if (!SdsUtils.isPasswordSecure(password1, false)) {
			mPasswordView1.setError(getResources().getString(R.string.login_error_invalid_password));
			mPasswordView1.requestFocus();
		} else if (!mServerData.isAllowWeakPasswords() && !SdsUtils.isPasswordSecure(password1, true)) {
			mPasswordView1.setError(getResources().getString(R.string.login_error_invalid_strong_password));
			mPasswordView1.requestFocus();
		} else if (password2.isEmpty()) {
			mPasswordView2.setError(getResources().getString(R.string.login_error_empty_password));
			mPasswordView2.requestFocus();
		} else if (!SdsUtils.equals(password1, password2)) {
			mPasswordView2.setError(getResources().getString(R.string.login_error_compare_passwords));
			mPasswordView2.requestFocus();
		} else if (mUserAccountService != null) {
			// The dialog and flag are set before the request so a pause or save during the call
			// keeps the service running and restores the progress state.
			mProgressDialog.show();
			mIsServiceCallActive = true;
			mUserAccountService.changePassword(password1);
		}
	}

	private void showInfoDialog() {
		mInfoDialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.login_message_title_password)
				.setMessage(R.string.login_message_content_password)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The code is cleared before notifying the activity so onResume will not
						// show this dialog again.
						mServiceResponseCode = null;
						mInfoDialog.dismiss();
						mActivity.onPasswordChanged();
					}
				})
				.create();
		mInfoDialog.show();
	}

	/**
	 * Cancelable, so both the OK button and any other dismissal clear the stored code through the
	 * listener.
	 */
	private void showErrorDialog(SdsResponseCode errorCode) {
		mErrorDialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.title_error)
				.setMessage(errorCode.getTextResId())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mServiceResponseCode = null;
						mErrorDialog.dismiss();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mServiceResponseCode = null;
					}
				})
				.create();
		mErrorDialog.show();
	}
}
