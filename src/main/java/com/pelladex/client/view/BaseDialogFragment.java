/*
 * Base for alert dialogs that, once shown, color the positive and negative buttons with the app's
 * accent color from the branding helper. It lets subclasses enable or disable the positive button
 * in matching colors. onStart casts the dialog, so subclasses must return an AlertDialog from
 * onCreateDialog.
 */
package com.pelladex.client.view;

import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;

/**
 * Base dialog fragment.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected PelladexApplication mApplication;
    protected BrandingHelper mBrandingHelper;

    private Button mPositiveButton;
    private Button mNegativeButton;

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and AlertDialog buttons are only available after that,
        // so it must run before getButton.
        super.onStart();

        mApplication = (PelladexApplication) getActivity().getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();

        int tintColor = mBrandingHelper.getAccentColor();

        AlertDialog dialog = (AlertDialog) getDialog();

        // Apply color to buttons
        mPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton gives null for a button the builder didn't define, such as a dialog built
        // without Cancel.
        if (mPositiveButton != null) {
            mPositiveButton.setTextColor(tintColor);
        }
        mNegativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (mNegativeButton != null) {
            mNegativeButton.setTextColor(tintColor);
        }
    }

    protected void setPositiveButtonEnabled(boolean enabled) {
        // Before onStart the button is still null, so a call then does nothing. mBrandingHelper is
        // also set only in onStart.
        if (mPositiveButton != null) {
            int tintColor = mBrandingHelper.getAccentColor();
            int disabledColor = ContextCompat.getColor(getContext(), R.color.button_color_disabled);

            mPositiveButton.setTextColor(enabled ? tintColor : disabledColor);
            mPositiveButton.setEnabled(enabled);
        }
    }
}
