/*
 * Uses the inherited createNameDialog with the folder title and the create label, and forwards its
 * name and cancel callbacks to the host activity's listener.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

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

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Taken once per build and captured by the anonymous listener; a host without the
        // interface fails here with a ClassCastException.
        final CreateFolderDialogListener listener = (CreateFolderDialogListener) getActivity();

        return createNameDialog(R.string.title_create_folder, R.string.create, new NameDialogListener() {
            @Override
            public void onName(String name) {
                // The name arrives as createNameDialog delivers it; this class adds no checks of
                // its own.
                listener.onCreateFolderDialogCreate(name);
            }

            @Override
            public void onCancel() {
                listener.onCreateFolderDialogCancel();
            }
        });
    }
}
