/*
 * Asks for a new room name through the name dialog inherited from CreateChangeNodeDialogFragment.
 * The entered name, or a cancel, is passed straight on to the host activity.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.pelladex.client.R;

/**
 * Dialog fragment asking for the new name of a room.
 */
public class EditRoomDialogFragment extends CreateChangeNodeDialogFragment {

    /**
     * The activity that hosts this dialog fragment must implement {@link EditRoomDialogListener}.
     */
    public interface EditRoomDialogListener {
        void onEditRoomDialogOk(String name);
        void onEditRoomDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Held in a final local so the anonymous callback can use it; a host without
        // EditRoomDialogListener throws ClassCastException here.
        final EditRoomDialogListener listener = (EditRoomDialogListener) getActivity();

        return createNameDialog(R.string.title_edit_room, R.string.ok, new NameDialogListener() {
            @Override
            public void onName(String name) {
                listener.onEditRoomDialogOk(name);
            }

            @Override
            public void onCancel() {
                listener.onEditRoomDialogCancel();
            }
        });
    }
}
