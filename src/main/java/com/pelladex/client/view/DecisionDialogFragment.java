/*
 * Shows a two-button question whose title and message come from string resource ids stored in the
 * fragment arguments. The host activity is cast to DecisionDialogListener when the dialog is
 * built. Both outcomes report back through it with the fragment's tag, so one activity can run
 * several decision dialogs and tell them apart. OK calls the host directly, while Cancel, the back
 * key and outside touches all end in onCancel.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.R;

/**
 * Dialog fragment asking a yes/no question. The host learns the answer with the fragment's tag.
 */
public class DecisionDialogFragment extends BaseDialogFragment {

    /**
     * These argument keys are written by newInstance and read back in onCreateDialog, so both must
     * stay in step.
     */
    public static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";
    public static final String BUNDLE_KEY_MESSAGE_TEXT_ID = "message_text_id";

    /**
     * The activity that hosts this dialog fragment must implement {@link DecisionDialogListener}.
     */
    public interface DecisionDialogListener {
        void onDecisionDialogOk(String fragmentTag);
        void onDecisionDialogCancel(String fragmentTag);
    }


    /**
     * Set only in onCreateDialog, so the click handler and onCancel rely on the dialog having been
     * built first.
     */
    private DecisionDialogListener mListener;


    /**
     * Keeping the ids in the arguments rather than in fields lets them survive when the system
     * recreates the fragment.
     */
    public static DecisionDialogFragment newInstance(int titleTextId, int messageTextId) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
        args.putInt(BUNDLE_KEY_MESSAGE_TEXT_ID, messageTextId);

        DecisionDialogFragment fragment = new DecisionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public DecisionDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Verify that the host activity implements the callback interface
        try {
            mListener = (DecisionDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + DecisionDialogListener.class.getName() + "!");
        }

        // Read extras
        Bundle args = getArguments();
        // Arguments are missing only when the fragment was made with the no-argument constructor
        // instead of newInstance.
        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        // A missing key reads as 0, which is not a usable resource id.
        int titleTextId = args.getInt(BUNDLE_KEY_TITLE_TEXT_ID);
        int messageTextId = args.getInt(BUNDLE_KEY_MESSAGE_TEXT_ID);

        // Build dialog
        return new AlertDialog.Builder(getContext())
                .setTitle(titleTextId)
                .setMessage(messageTextId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDecisionDialogOk(getTag());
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

        // Reached for the Cancel button, the back key and an outside touch alike, so the host gets
        // the same cancel callback whatever the path.
        mListener.onDecisionDialogCancel(getTag());
    }
}
