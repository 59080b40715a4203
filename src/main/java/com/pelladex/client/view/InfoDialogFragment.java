/*
 * Shows an informational title and message with one OK button. Both texts come from the fragment
 * arguments, together with a flag saying whether the user may dismiss the dialog in other ways.
 * The listener is looked up on the parent fragment first and on the activity second, and OK
 * reports the fragment's tag to it.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.R;

/**
 * Dialog fragment that shows an information with an OK button.
 */
public class InfoDialogFragment extends BaseDialogFragment {

    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_MESSAGE = "message";
    /**
     * Read in onCreateDialog and applied with setCancelable on the fragment itself, not on the
     * builder.
     */
    public static final String BUNDLE_KEY_CANCELABLE = "cancelable";

    /**
     * The parent fragment, or else the hosting activity, must implement
     * {@link InfoDialogListener}.
     */
    public interface InfoDialogListener {
        void onInfoDialogOk(String tag);
    }


    private InfoDialogListener mListener;


    /**
     * If cancelable is false, back or outside touches do not close the dialog, so only OK does.
     */
    public static InfoDialogFragment newInstance(String title, String message, boolean cancelable) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_MESSAGE, message);
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);

        InfoDialogFragment fragment = new InfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Connect listener: a parent fragment takes precedence over the activity
        Fragment fragmentParent = getParentFragment();
        try {
            // A parent fragment without the interface fails here even if the activity implements
            // it, and the message still names the activity.
            mListener = (InfoDialogListener) ((fragmentParent != null) ? fragmentParent : getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + InfoDialogListener.class.getName() + "!");
        }

        // Read extras
        Bundle args = getArguments();
        // Arguments are absent only when the no-argument constructor was used instead of
        // newInstance.
        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(args.getString(BUNDLE_KEY_TITLE));
        builder.setMessage(args.getString(BUNDLE_KEY_MESSAGE));

        // OK-Button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The tag lets one listener tell several info dialogs apart.
                mListener.onInfoDialogOk(getTag());
            }
        });

        // Set if fragment can be cancelled by user
        setCancelable(args.getBoolean(BUNDLE_KEY_CANCELABLE));

        // A missing cancelable key reads as false, so a fragment built without it behaves as
        // non-cancelable.
        return builder.create();
    }
}
