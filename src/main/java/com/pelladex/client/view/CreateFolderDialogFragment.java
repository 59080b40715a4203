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
 * Dialog fragment asking for the name of a new folder.
 */
public class CreateFolderDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * The activity that hosts this dialog fragment must implement {@link CreateFolderDialogListener}.
     */
    public interface CreateFolderDialogListener {
        void onCreateFolderDialogCreate(String name);
        void onCreateFolderDialogCancel();
    }


    private CreateFolderDialogListener mListener;


    public CreateFolderDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            mListener = (CreateFolderDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + CreateFolderDialogListener.class.getName() + "!");
        }

        // Create view
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_change_node, null);
        mNameView = (EditText) view.findViewById(R.id.edit_name);
        mRemainingCharsView = (TextView) view.findViewById(R.id.view_remaining_chars);

        // Build dialog
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_create_folder)
                .setView(view)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onCreateFolderDialogCreate(mNameView.getText().toString());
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

        mListener.onCreateFolderDialogCancel();
    }
}
