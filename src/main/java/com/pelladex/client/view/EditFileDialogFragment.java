/*
 * Asks for a new file name through the name dialog inherited from CreateChangeNodeDialogFragment.
 * The entered name, or a cancel, is passed straight on to the host activity.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.pelladex.client.R;

/**
 * Dialog fragment asking for the new name of a file.
 */
public class EditFileDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * The activity that hosts this dialog fragment must implement {@link EditFileDialogListener}.
     */
    public interface EditFileDialogListener {
        void onEditFileDialogOk(String name);
        void onEditFileDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Held in a final local so the anonymous callback can use it; a host without
        // EditFileDialogListener throws ClassCastException here.
        final EditFileDialogListener listener = (EditFileDialogListener) getActivity();

        return createNameDialog(R.string.title_edit_file, R.string.ok, new NameDialogListener() {
            @Override
            public void onName(String name) {
                listener.onEditFileDialogOk(name);
            }

            @Override
            public void onCancel() {
                listener.onEditFileDialogCancel();
            }
        });
    }
}
