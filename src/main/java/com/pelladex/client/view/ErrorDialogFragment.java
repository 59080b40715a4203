/*
 * Shows an error title and message, passed as strings in the arguments, with a single OK button.
 * When the dialog is built, its listener is looked up first on the parent fragment and only then
 * on the activity, so the dialog can also be shown from a nested fragment. OK reports the
 * fragment's tag, so the listener knows which error was confirmed.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.R;

/**
 * Dialog fragment that shows an error with an OK button.
 */
public class ErrorDialogFragment extends BaseDialogFragment {

    /**
     * These argument keys are shared by newInstance and onCreateDialog.
     */
    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_MESSAGE = "message";

    /**
     * The parent fragment, or else the hosting activity, must implement
     * {@link ErrorDialogListener}.
     */
    public interface ErrorDialogListener {
        void onErrorDialogOk(String tag);
    }


    private ErrorDialogListener mListener;


    public static ErrorDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_MESSAGE, message);

        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Connect listener: a parent fragment takes precedence over the activity
        Fragment fragmentParent = getParentFragment();
        try {
            // Only the chosen host is tried: a parent fragment that lacks the interface fails even
            // if the activity implements it, and the message then still names the activity.
            mListener = (ErrorDialogListener) ((fragmentParent != null) ? fragmentParent : getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + ErrorDialogListener.class.getName() + "!");
        }

        // Read extras
        Bundle args = getArguments();
        // Null only when the fragment was made without newInstance.
        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(args.getString(BUNDLE_KEY_TITLE));
        builder.setMessage(args.getString(BUNDLE_KEY_MESSAGE));

        // OK-Button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only OK is reported from this class; closing the dialog any other way calls no
                // listener method here.
                mListener.onErrorDialogOk(getTag());
            }
        });

        return builder.create();
    }
}
