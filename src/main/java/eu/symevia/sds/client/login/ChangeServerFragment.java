/*
 * Lets the user enter a server URL, validates it while typing, and queries the server's data with
 * a ServerDataQueryTask that reports back through onSuccess or onFailure. Running state and the
 * last error code live in fields and in the instance state. Because onPause cancels the task,
 * onResume starts an interrupted query anew with the field's current text and re-shows a pending
 * error. Any dismissal of the progress dialog clears the running flag and cancels the task. On
 * success the entered name is handed to the activity's onChangeServer.
 */
package eu.symevia.sds.client.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.task.ServerDataQueryTask;
import eu.symevia.sds.client.util.ValidationUtils;
import eu.symevia.sds.rest.SdsResponseCode;

public class ChangeServerFragment extends Fragment implements TextWatcher, ServerDataQueryTask.Callback {
	/**
	 * Bundle keys; the error code is saved as its number, with 0 meaning none.
	 */
	private static final String STATE_TASK_ACTIVE = "task_active";
	private static final String STATE_ERROR_CODE = "error_code";
	private LoginActivity mActivity;
	private SdsApplication mApplication;
	private ServerDataQueryTask mServerDataTask;
	private EditText mServerNameView;
	private Button mChangeServerButton;
	private ProgressDialog mProgressDialog;
	private AlertDialog mErrorDialog;

	/**
	 * True while a query runs; cleared by both callbacks and by every dismissal of the progress
	 * dialog.
	 */
	private boolean mIsServerDataTaskActive = false;
	/**
	 * Last failure code, kept until its error dialog is closed; success never stores a code.
	 */
	private SdsResponseCode mTaskResponseCode;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mActivity = (LoginActivity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + LoginActivity.class.getName());
		}
		mApplication = (SdsApplication) mActivity.getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			int errorCode = savedInstanceState.getInt(STATE_ERROR_CODE, 0);
			// A missing key yields 0 and restores to null.
			mTaskResponseCode = (errorCode != 0) ? SdsResponseCode.getErrorCode(errorCode) : null;
			mIsServerDataTaskActive = savedInstanceState.getBoolean(STATE_TASK_ACTIVE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_server, container, false);

		mServerNameView = (EditText) view.findViewById(R.id.view_server_name);
		// The fragment watches the text itself to enable or disable the button.
		mServerNameView.addTextChangedListener(this);
		mChangeServerButton = (Button) view.findViewById(R.id.button_change_server_name);
		mChangeServerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				executeServerDataQuery(mServerNameView.getText().toString());
			}
		});

		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setMessage(getResources().getString(R.string.login_progress));
		// Runs for user cancellation and also when onSuccess, onFailure or onDestroyView dismiss
		// the dialog; it cancels the task stored by the latest query.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mIsServerDataTaskActive = false;
				mServerDataTask.cancel(true);
			}
		});

		// Only on first creation the field is prefilled and the cursor placed after the text, e.g.
		// at 18 for an 18-character name. Setting the text runs afterTextChanged, so the button
		// state matches the prefilled value.
		if (savedInstanceState == null) {
			String serverName = mApplication.getSettings().getServerName();
			mServerNameView.requestFocus();
			mServerNameView.setText(serverName);
			mServerNameView.setSelection(serverName.length());
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only negative codes have a dialog to restore.
		if ((mTaskResponseCode != null) && (mTaskResponseCode.getNumber() < 0)) {
			showErrorDialog(mTaskResponseCode);
		}
		// The old task was cancelled in onPause, so a still-set flag triggers a fresh query with
		// the current text.
		if (mIsServerDataTaskActive) {
			executeServerDataQuery(mServerNameView.getText().toString());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if ((mErrorDialog != null) && mErrorDialog.isShowing()) {
			// Without its dismiss listener the stored code stays for onResume.
			mErrorDialog.setOnDismissListener(null);
			mErrorDialog.dismiss();
		}
		if (mIsServerDataTaskActive) {
			mServerDataTask.cancel(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTaskResponseCode != null) {
			outState.putInt(STATE_ERROR_CODE, mTaskResponseCode.getNumber());
		}
		outState.putBoolean(STATE_TASK_ACTIVE, mIsServerDataTaskActive);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog's window must not outlive the view; the saved flag restarts the query.
		mProgressDialog.dismiss();
	}

	@Override
	public void beforeTextChanged(CharSequence sequence, int pos, int remove, int add) {
	}

	@Override
	public void onTextChanged(CharSequence sequence, int pos, int remove, int add) {
	}

	/**
	 * Empty text disables the button without an error message; an invalid URL disables it and
	 * marks the field; anything else enables it.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		String url = editable.toString();
		if (url.length() == 0) {
			mChangeServerButton.setEnabled(false);
		} else if (!ValidationUtils.checkIsValidServerUrl(url)) {
			mServerNameView.setError(getResources().getString(R.string.message_e_invalid_server_url));
			mChangeServerButton.setEnabled(false);
		} else {
			mChangeServerButton.setEnabled(true);
		}
	}

	/**
	 * Each call creates a new task and replaces the reference, so later cancels reach only the
	 * latest one; the progress dialog shows before the task starts.
	 */
	private void executeServerDataQuery(String serverUrl) {
		mProgressDialog.show();
		mServerDataTask = new ServerDataQueryTask(mApplication);
		mServerDataTask.setCallback(this);
		mServerDataTask.execute(serverUrl);
		mIsServerDataTaskActive = true;
	}

	@Override
	public void onSuccess() {
		// The flag is cleared before the dismiss, whose listener clears it again and cancels the
		// stored task.
		mIsServerDataTaskActive = false;
		mProgressDialog.dismiss();
		mTaskResponseCode = null;
		String serverName = mServerNameView.getText().toString();
		// The name passed on is read from the field now, not taken from the URL the task was
		// started with.
		mActivity.onChangeServer(serverName);
	}

	@Override
	public void onFailure(SdsResponseCode errorCode) {
		mIsServerDataTaskActive = false;
		mProgressDialog.dismiss();
		// Stored so the error dialog returns after a pause or recreation until the user closes it.
		mTaskResponseCode = errorCode;
		showErrorDialog(errorCode);
	}

	/**
	 * Both OK and any other dismissal clear the stored code through the listener.
	 */
	private void showErrorDialog(SdsResponseCode errorCode) {
		mErrorDialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.title_error)
				.setMessage(errorCode.getTextResId())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTaskResponseCode = null;
						mErrorDialog.dismiss();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mTaskResponseCode = null;
					}
				})
				.create();
		mErrorDialog.show();
	}
}
