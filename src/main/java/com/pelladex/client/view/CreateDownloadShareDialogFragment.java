/*
 * Asks whether to create a download share and reports the answer to the host activity. The create
 * button calls onCreateDownloadShareDialogCreate. The cancel button, the back key and outside
 * touches all lead through onCancel to onCreateDownloadShareDialogCancel. The listener is cast
 * from the activity every time the dialog is built.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.R;

/**
 * Dialog fragment for creating a download share link.
 */
public class CreateDownloadShareDialogFragment extends BaseDialogFragment {

    /**
     * The activity that hosts this dialog fragment must implement {@link CreateDownloadShareDialogListener}.
     */
    public interface CreateDownloadShareDialogListener {
        void onCreateDownloadShareDialogCreate();
        void onCreateDownloadShareDialogCancel();
    }


    private CreateDownloadShareDialogListener mListener;


    /**
     * The framework re-creates fragments through a public no-argument constructor, so one must
     * exist.
     */
    public CreateDownloadShareDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            // Checked on every build, so a host that doesn't implement the interface fails as soon
            // as the dialog is shown.
            mListener = (CreateDownloadShareDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + CreateDownloadShareDialogListener.class.getName() + "!");
        }

        // Build dialog
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_create_download_share)
                .setMessage(R.string.message_q_create_download_share)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog closes on its own after this by dismissal, which does not
                        // trigger onCancel, so the host hears only of the create.
                        mListener.onCreateDownloadShareDialogCreate();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels so that onCancel reports to the host
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Reached for the cancel button as well as back and outside touches, so the host gets one
        // cancel callback whatever way the user declines.
        mListener.onCreateDownloadShareDialogCancel();
    }
}
