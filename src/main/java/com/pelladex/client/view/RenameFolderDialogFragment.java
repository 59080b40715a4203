package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelladex.client.R;

/**
 * Dialog fragment asking for the new name of a folder.
 */
public class RenameFolderDialogFragment extends CreateChangeNodeDialogFragment {

    public static final String BUNDLE_KEY_NAME = "name";

    /**
     * The activity that hosts this dialog fragment must implement {@link RenameFolderDialogListener}.
     */
    public interface RenameFolderDialogListener {
        void onRenameFolderDialogOk(String name);
        void onRenameFolderDialogCancel();
    }


    private RenameFolderDialogListener mListener;


    public RenameFolderDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            mListener = (RenameFolderDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + RenameFolderDialogListener.class.getName() + "!");
        }

        // Read extras
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        String name = args.getString(BUNDLE_KEY_NAME);

        // Create view
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_change_node, null);
        mNameView = (EditText) view.findViewById(R.id.edit_name);
        mRemainingCharsView = (TextView) view.findViewById(R.id.view_remaining_chars);
        mNameView.setText(name);

        // Build dialog
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_rename_folder)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onRenameFolderDialogOk(mNameView.getText().toString());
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

        mListener.onRenameFolderDialogCancel();
    }
}
