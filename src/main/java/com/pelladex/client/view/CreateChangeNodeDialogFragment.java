/*
 * Base for dialogs that ask for a node name. A subclass's onCreateDialog calls createNameDialog,
 * which inflates the name field, pre-fills it from the "name" argument and wires the buttons to a
 * NameDialogListener. onStart adds input filters, this text watcher and the accent tint, then
 * validates. Every edit reruns validation and the remaining-characters counter, and the positive
 * button is enabled only for a valid name. Confirming reports the text through onName; the Cancel
 * button, back and outside touches all end in onCancel.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelladex.client.R;
import com.pelladex.client.util.UiUtils;
import com.pelladex.client.util.ValidationUtils;

/**
 * Abstract dialog fragment for creating and changing node.
 */
public abstract class CreateChangeNodeDialogFragment extends BaseDialogFragment
        implements TextWatcher {

    /**
     * Shared by the LengthFilter and the remaining-characters counter.
     */
    private static final int MAXIMUM_LENGTH = 150;

    public static final String BUNDLE_KEY_NAME = "name";

    /**
     * What a name dialog reports to its host: the entered name, or the cancel.
     */
    protected interface NameDialogListener {
        void onName(String name);
        void onCancel();
    }

    protected EditText mNameView;
    protected TextView mRemainingCharsView;

    /**
     * Set only by createNameDialog and read by onCancel, so subclasses must build their dialog
     * through createNameDialog.
     */
    private NameDialogListener mNameDialogListener;

    @Override
    @NonNull
    public abstract Dialog onCreateDialog(Bundle savedInstanceState);

    /**
     * Builds the name dialog; the argument "name", when given, fills the name field.
     */
    protected Dialog createNameDialog(int titleId, int positiveId, NameDialogListener listener) {
        mNameDialogListener = listener;

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_change_node, null);
        mNameView = (EditText) view.findViewById(R.id.edit_name);
        mRemainingCharsView = (TextView) view.findViewById(R.id.view_remaining_chars);
        if (getArguments() != null) {
            // The argument text is set here, before onStart adds the filters, so it does not pass
            // through them.
            mNameView.setText(getArguments().getString(BUNDLE_KEY_NAME));
        }

        return new AlertDialog.Builder(getContext())
                .setTitle(titleId)
                .setView(view)
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read at click time. A positive click dismisses without
                        // cancelling, so onCancel is not called and only onName reaches the host.
                        mNameDialogListener.onName(mNameView.getText().toString());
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

        // Both the Cancel button (through cancel()) and back or outside touches end here, so the
        // host hears each cancel from one place.
        mNameDialogListener.onCancel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Asks for the soft keyboard to be visible when the dialog window gets focus, so typing
        // can start at once.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onStart() {
        // Must run first: the base onStart sets mBrandingHelper and the positive button that the
        // tint and checkName below use.
        super.onStart();

        // Filters run in array order, so emoji are removed before the length limit is applied.
        mNameView.setFilters(new InputFilter[] {
                // Forbid Emoji
                new SmileyFilter(),
                // Max length restriction
                new InputFilter.LengthFilter(MAXIMUM_LENGTH)
        });
        mNameView.addTextChangedListener(this);

        int tintColor = mBrandingHelper.getAccentColor();
        UiUtils.setEditTextBgColor(mNameView, tintColor);

        // Check name on start
        checkName(mNameView.getText().toString());
        updateRemainingChars(mNameView.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do yet
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do yet
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkName(s.toString());
        updateRemainingChars(s.toString());
    }

    private void checkName(String name) {
        // The first failing rule wins. An empty name only disables OK and shows no error message.
        // A name starting with a dot reuses the reserved-name message.
        if (name.length() == 0) {
            setPositiveButtonEnabled(false);
        } else if (name.startsWith(".")) {
            // Names starting with a dot are not allowed
            setPositiveButtonEnabled(false);
            mNameView.setError(getResources().getString(R.string.message_e_reserved_name));
        } else if (ValidationUtils.checkIsNameReserved(name)) {
            setPositiveButtonEnabled(false);
            mNameView.setError(getResources().getString(R.string.message_e_reserved_name));
        } else if (ValidationUtils.checkHasNameForbiddenSymbol(name)) {
            setPositiveButtonEnabled(false);
            // The symbol list is only inserted into the message text; ValidationUtils decides
            // which characters actually fail.
            mNameView.setError(getResources().getString(R.string.message_e_special_character,
                    "\\\\<>:\"|?*/"));
        } else {
            setPositiveButtonEnabled(true);
        }
    }

    private void updateRemainingChars(CharSequence s) {
        // Example: "report" has 6 characters, so with the limit of 150 the counter shows 144.
        mRemainingCharsView.setText(getResources().getString(
                R.string.message_i_remaining_characters, String.valueOf(MAXIMUM_LENGTH - s.length())));
    }

    private static class SmileyFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dStart, int dEnd) {
            // Any surrogate char, which encodes a character outside the Basic Multilingual Plane
            // such as most emoji, rejects the whole inserted chunk. Returning "" drops it, and
            // null keeps the source unchanged, so pasting "ab" followed by an emoji inserts
            // nothing.
            for (int index = start; index < end; index++) {
                if (Character.getType(source.charAt(index)) == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    }
}
