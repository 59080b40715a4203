/*
 * Uses the inherited createNameDialog with the room title and the create label, and forwards its
 * name and cancel callbacks to the host activity's listener.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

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

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cast once per build and captured below; a host that does not implement the listener
        // fails here with a ClassCastException.
        final CreateRoomDialogListener listener = (CreateRoomDialogListener) getActivity();

        return createNameDialog(R.string.title_create_room, R.string.create, new NameDialogListener() {
            @Override
            public void onName(String name) {
                // The name is passed on as createNameDialog delivers it, with no further checks
                // here.
                listener.onCreateRoomDialogCreate(name);
            }

            @Override
            public void onCancel() {
                listener.onCreateRoomDialogCancel();
            }
        });
    }
}
