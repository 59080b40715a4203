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
 * Dialog fragment asking for the name of a new room.
 */
public class CreateRoomDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * The activity that hosts this dialog fragment must implement {@link CreateRoomDialogListener}.
     */
    public interface CreateRoomDialogListener {
        void onCreateRoomDialogCreate(String name);
        void onCreateRoomDialogCancel();
    }


    private CreateRoomDialogListener mListener;


    public CreateRoomDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            mListener = (CreateRoomDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + CreateRoomDialogListener.class.getName() + "!");
        }

        // Create view
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_change_node, null);
        mNameView = (EditText) view.findViewById(R.id.edit_name);
        mRemainingCharsView = (TextView) view.findViewById(R.id.view_remaining_chars);

        // Build dialog
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_create_room)
                .setView(view)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onCreateRoomDialogCreate(mNameView.getText().toString());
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

        mListener.onCreateRoomDialogCancel();
    }
}
