/*
 * Confirmation dialog for logout. The title, message and cancelability come from the arguments set
 * by newInstance. onCreateDialog binds the host as LogoutDialogListener and builds OK, plus Cancel
 * when the dialog is cancelable. OK reports onLogoutDialogOk; Cancel, back and outside touches end
 * in onCancel, which reports onLogoutDialogCancel.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.R;

/**
 * Dialog fragment for logout confirmation.
 */
public class LogoutDialogFragment extends BaseDialogFragment {

    public static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";
    public static final String BUNDLE_KEY_MESSAGE_TEXT_ID = "message_text_id";
    /**
     * When absent, onCreateDialog treats the dialog as cancelable.
     */
    public static final String BUNDLE_KEY_CANCELABLE = "cancelable";

    /**
     * The activity that hosts this dialog fragment must implement {@link LogoutDialogListener}.
     */
    public interface LogoutDialogListener {
        void onLogoutDialogOk();
        void onLogoutDialogCancel();
    }


    private LogoutDialogListener mListener;


    /**
     * Example: passing false for cancelable yields a dialog with only OK that back and outside
     * touches can't close.
     */
    public static LogoutDialogFragment newInstance(int titleTextId, int messageTextId, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
        args.putInt(BUNDLE_KEY_MESSAGE_TEXT_ID, messageTextId);
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);

        LogoutDialogFragment fragment = new LogoutDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public LogoutDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            mListener = (LogoutDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + LogoutDialogListener.class.getName() + "!");
        }

        // Read extras
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        int titleTextId = args.getInt(BUNDLE_KEY_TITLE_TEXT_ID);
        int messageTextId = args.getInt(BUNDLE_KEY_MESSAGE_TEXT_ID);
        // The default of true applies only when the key is missing. The title and message ids have
        // no such default, and getInt returns 0 for a missing key.
        boolean cancelable = args.getBoolean(BUNDLE_KEY_CANCELABLE, true);

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(titleTextId);
        builder.setMessage(messageTextId);

        // OK-Button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // OK dismisses without cancelling, so onLogoutDialogCancel is not called after it.
                mListener.onLogoutDialogOk();
            }
        });

        // Cancel-Button
        if (cancelable) {
            // The button calls cancel() rather than the listener, so onCancel below is the single
            // place that reports the cancel.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().cancel();
                }
            });
        }

        // On the fragment: DialogFragment applies its own flag to the dialog it shows.
        setCancelable(cancelable);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Reachable only when cancelable is true: otherwise there is no Cancel button, and
        // setCancelable(false) blocks back and outside cancels.
        mListener.onLogoutDialogCancel();
    }
}
