/*
 * Progress dialog for a file download, built on ProgressBarDialogFragment's mView, mDialog, mShown
 * and initViews. onCreateDialog binds the host as DownloadDialogListener, inflates the progress
 * layout and builds a dialog whose only button is Cancel. Both that button and a back or outside
 * cancel set mShown to false and tell the host through onDownloadDialogCancel.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.RelativeLayout;

import com.pelladex.client.R;

/**
 * Dialog fragment for file download progress.
 */
public class DownloadDialogFragment extends ProgressBarDialogFragment {

    /**
     * The activity that hosts this dialog fragment must implement {@link DownloadDialogListener}.
     */
    public interface DownloadDialogListener {
        void onDownloadDialogCancel();
    }


    private DownloadDialogListener mListener;


    public static DownloadDialogFragment newInstance() {
        return new DownloadDialogFragment();
    }

    public DownloadDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            // Fails early, with the host's class in the message, if the activity lacks the
            // callback interface.
            mListener = (DownloadDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + DownloadDialogListener.class.getName() + "!");
        }

        // Create view
        mView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.dialog_progress_bar, null);

        // Build cancel-only dialog
        mDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_file_download)
                .setView(mView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // This button dismisses without calling cancel(), so onCancel does not
                        // run. Resetting mShown and notifying here means each cancel path notifies
                        // the host once.
                        mShown = false;
                        mListener.onDownloadDialogCancel();
                    }
                })
                .create();

        // Initialize views
        initViews(savedInstanceState);

        // initViews runs on the inflated view before the dialog is returned.
        return mDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Reached by back or outside touches, which bypass the Cancel button handler.
        mShown = false;
        mListener.onDownloadDialogCancel();
    }
}
