/*
 * Shows an alert with update and cancel buttons and sends every outcome to the host activity. The
 * update button calls onUpdateDialogUpdate. The cancel button, the back key and an outside touch
 * all end in onCancel, which calls onUpdateDialogCancel. The listener is taken from the activity
 * whenever the dialog is built, so a re-created activity is picked up too.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.R;

/**
 * Dialog fragment that tells of a newer app version and offers the update.
 */
public class AppUpdateDialogFragment extends BaseDialogFragment {

    /**
     * The activity that hosts this dialog fragment must implement {@link UpdateDialogListener}.
     */
    public interface UpdateDialogListener {
        void onUpdateDialogUpdate();
        void onUpdateDialogCancel();
    }


    /**
     * Set in onCreateDialog; onCancel relies on it, which holds because a dialog can only be
     * cancelled once it has been built.
     */
    private UpdateDialogListener mListener;


    public static AppUpdateDialogFragment newInstance() {
        return new AppUpdateDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            // A failed cast is rethrown with the activity's name so the missing interface is easy
            // to spot.
            mListener = (UpdateDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + UpdateDialogListener.class.getName() + "!");
        }

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_update_title);
        builder.setMessage(R.string.app_update_message);

        // Update-Button
        builder.setPositiveButton(R.string.app_update_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // AlertDialog buttons dismiss the dialog, and dismissing does not call onCancel,
                // so an update reports only onUpdateDialogUpdate.
                mListener.onUpdateDialogUpdate();
            }
        });

        // Cancel-Button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancels instead of dismissing, so onCancel reports button, back and outside
                // touch alike.
                getDialog().cancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Runs after the base class has handled the cancel, then reports it to the host.
        mListener.onUpdateDialogCancel();
    }
}
