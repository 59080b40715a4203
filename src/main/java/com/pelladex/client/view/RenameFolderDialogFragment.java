/*
 * Asks for a new folder name through the name dialog inherited from
 * CreateChangeNodeDialogFragment. The entered name, or a cancel, is passed straight on to the host
 * activity.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.pelladex.client.R;

/**
 * Dialog fragment asking for the new name of a folder.
 */
public class RenameFolderDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * The activity that hosts this dialog fragment must implement {@link RenameFolderDialogListener}.
     */
    public interface RenameFolderDialogListener {
        void onRenameFolderDialogOk(String name);
        void onRenameFolderDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Held in a final local so the anonymous callback can use it; a host without
        // RenameFolderDialogListener throws ClassCastException here.
        final RenameFolderDialogListener listener = (RenameFolderDialogListener) getActivity();

        return createNameDialog(R.string.title_rename_folder, R.string.ok, new NameDialogListener() {
            @Override
            public void onName(String name) {
                listener.onRenameFolderDialogOk(name);
            }

            @Override
            public void onCancel() {
                listener.onRenameFolderDialogCancel();
            }
        });
    }
}
