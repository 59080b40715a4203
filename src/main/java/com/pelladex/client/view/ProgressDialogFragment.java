/*
 * Shows a modal spinner with a message and reports the dialog's dismissal to whoever opened it.
 * newInstance packs the message and a cancelable flag into the arguments. onCreateDialog binds the
 * listener, builds the view and applies the flag. onDismiss passes the fragment tag to the
 * listener, so one host can tell several progress dialogs apart.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.util.UiUtils;

public class ProgressDialogFragment extends BaseDialogFragment {

	public static final String BUNDLE_KEY_MESSAGE = "message";
	public static final String BUNDLE_KEY_CANCELABLE = "cancelable";

	public interface ProgressDialogListener {
		void onProgressDialogCancel(String tag);
	}

	private ProgressDialogListener mListener;

    public static ProgressDialogFragment newInstance(String message, boolean isCancelable) {

        Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_MESSAGE, message);
		args.putBoolean(BUNDLE_KEY_CANCELABLE, isCancelable);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Connect listener
		try {
			FragmentActivity activityParent = getActivity();
			Fragment fragmentParent = getParentFragment();

			// A parent fragment takes precedence over the activity as listener, so a dialog opened
			// from a child fragment manager reports to that fragment.
			mListener = (ProgressDialogListener) ((fragmentParent != null) ? fragmentParent : activityParent);
		} catch (ClassCastException classCastException) {
			throw new ClassCastException(getActivity().toString()
		            + " must implement " + ProgressDialogListener.class.getName() + "!");
		}

	    // Get application object
	    PelladexApplication application = (PelladexApplication)getActivity().getApplication();
	    BrandingHelper brandingHelper = application.getBrandingHelper();
	    
	    // Read fragment args
	    String message;
	    boolean cancelable;
	    
	    Bundle args = getArguments();

		// Without arguments there is no message or flag to apply, so creation fails at once.
		if (args == null) {
			throw new IllegalStateException("Arguments missing!");
		}

		message = args.getString(BUNDLE_KEY_MESSAGE);
	    cancelable = args.getBoolean(BUNDLE_KEY_CANCELABLE);
	    
	    // Prepare view
	    LayoutInflater inflater = getActivity().getLayoutInflater();

	    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_progress, null);
	    
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.view_progress_bar);
		int accentColor = brandingHelper.getAccentColor();
		UiUtils.setProgressBarColor(progressBar, false, accentColor);
		
		TextView messageTextView = (TextView) view.findViewById(R.id.view_message);
		messageTextView.setText(message);
	    
	    // Prepare dialog builder
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
	            .setView(view);
	    
	    // Create dialog
	    AlertDialog dialog = builder.create();
	    
	    // Set if fragment can be cancelled by user
	    setCancelable(cancelable);
	    
	    return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Fires for every dismissal while the fragment is added, including one made by code, not
		// only a cancel by the user. Once removed, the fragment sends no callback.
		if (isAdded()) {
			mListener.onProgressDialogCancel(getFragmentTag());
		}
	}

	/**
	 * A null tag becomes "", so listeners always receive a non-null string.
	 */
	private String getFragmentTag() {
		String tag = getTag();

		if (tag == null) {
			tag = "";
		}

		return tag;
	}
}
