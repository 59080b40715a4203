/*
 * Shows upload progress in a dialog for a host activity that must implement UploadDialogListener.
 * newInstance puts the multi-upload flag into the arguments. onCreateDialog reads that flag to
 * choose the title and initial message, builds an AlertDialog around the progress-bar layout and
 * calls initViews. Callers then call updateStart for each file and updateProgress repeatedly; both
 * set the file-number message and pass byte counts on to the superclass. Both the cancel button
 * and cancelling the dialog notify the listener.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.RelativeLayout;

import com.pelladex.client.R;

public class UploadDialogFragment extends ProgressBarDialogFragment {

    public static final String BUNDLE_KEY_MULTI_UPLOAD = "multi_upload";

    private static final String STATE_UPLOAD_NUMBER = "upload_number";

    /**
     * Number of the file currently shown, so updateProgress can tell when the message must be
     * rebuilt; it is also written into the saved state.
     */
    private int mUploadNumber;

    private UploadDialogListener mListener;

    public static UploadDialogFragment newInstance(boolean multiUpload) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_MULTI_UPLOAD, multiUpload);

        UploadDialogFragment fragment = new UploadDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The listener is the host activity itself; a host that does not implement the
            // interface fails here with a ClassCastException that names the interface.
            mListener = (UploadDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement" +
                    UploadDialogListener.class.getName() + "!");
        }

        Bundle args = getArguments();

        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        boolean multiUpload = args.getBoolean(BUNDLE_KEY_MULTI_UPLOAD);

        mView = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_progress_bar, null);

        mDialog = new AlertDialog.Builder(getContext())
                .setTitle(multiUpload ? R.string.title_file_upload_2 : R.string.title_file_upload_1)
                .setMessage(multiUpload ? "" : null)
                .setView(mView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mShown = false;
                        mListener.onUploadDialogCancel();
                    }
                })
                .create();

        initViews(savedInstanceState);

        return mDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onUploadDialogCancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_UPLOAD_NUMBER, mUploadNumber);
    }

    public void updateStart(int uploadNumber, int uploadTotal, long bytesTotal) {
        // Updates are skipped while the fragment is not attached, since getString needs an
        // attached context.
        if (isAdded()) {
            String message = getString(R.string.message_i_file_upload);
            mDialog.setMessage(String.format(message, uploadNumber, uploadTotal));
            mUploadNumber = uploadNumber;
            super.updateStart(bytesTotal);
        }
    }

    public void updateProgress(int uploadNumber, int uploadTotal, long bytesRead, long bytesTotal) {
        if (isAdded()) {
            // The message is reformatted only when the file number changes. For example, the first
            // tick reporting file 2 of 3 after file 1 rewrites it, and later ticks for file 2
            // leave it as is.
            if (mUploadNumber != uploadNumber) {
                String message = getString(R.string.message_i_file_upload);
                mDialog.setMessage(String.format(message, uploadNumber, uploadTotal));
            }
            mUploadNumber = uploadNumber;
            super.updateProgress(bytesRead, bytesTotal);
        }
    }

    public interface UploadDialogListener {
        void onUploadDialogCancel();
    }

}
