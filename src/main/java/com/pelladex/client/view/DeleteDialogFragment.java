/*
 * Asks the user to confirm a delete using fixed title, message and button texts, so it needs no
 * arguments. The host activity is cast to DeleteDialogListener when the dialog is built. Delete
 * reports through onDeleteDialogOk, while Cancel, the back key and outside touches all reach
 * onCancel and report onDeleteDialogCancel.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.R;

/**
 * Dialog fragment for delete confirmation.
 */
public class DeleteDialogFragment extends BaseDialogFragment {

    /**
     * The activity that hosts this dialog fragment must implement {@link DeleteDialogListener}.
     */
    public interface DeleteDialogListener {
        /**
         * No tag is passed, so a host cannot tell two delete dialogs apart from these callbacks.
         */
        void onDeleteDialogOk();
        void onDeleteDialogCancel();
    }


    /**
     * Set in onCreateDialog; the button handler and onCancel depend on that having run.
     */
    private DeleteDialogListener mListener;


    public DeleteDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity.
            mListener = (DeleteDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + DeleteDialogListener.class.getName() + "!");
        }

        // Build dialog
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_delete)
                .setMessage(R.string.message_q_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDeleteDialogOk();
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

        // Runs after the base handling, for the Cancel button as well as for the back key and
        // outside touches.
        mListener.onDeleteDialogCancel();
    }
}
