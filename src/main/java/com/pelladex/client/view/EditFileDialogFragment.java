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
 * Dialog fragment asking for the new name of a file.
 */
public class EditFileDialogFragment extends CreateChangeNodeDialogFragment {

    public static final String BUNDLE_KEY_NAME = "name";

    /**
     * The activity that hosts this dialog fragment must implement {@link EditFileDialogListener}.
     */
    public interface EditFileDialogListener {
        void onEditFileDialogOk(String name);
        void onEditFileDialogCancel();
    }


    private EditFileDialogListener mListener;


    public EditFileDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            mListener = (EditFileDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + EditFileDialogListener.class.getName() + "!");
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
                .setTitle(R.string.title_edit_file)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onEditFileDialogOk(mNameView.getText().toString());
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

        mListener.onEditFileDialogCancel();
    }
}
