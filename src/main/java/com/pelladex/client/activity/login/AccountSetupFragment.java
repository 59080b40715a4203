/*
 * Shared base for the login-flow account fragments. It shows and dismisses progress, info and
 * error dialogs as child fragments under fixed tags, and leaves field colouring to each subclass.
 * Subclasses call showProgressDialog before starting work and hideProgressDialog when a result
 * arrives. The dialog callbacks are empty here, so a subclass overrides only the ones it reacts
 * to.
 */
package com.pelladex.client.activity.login;

import android.support.v4.app.Fragment;

import com.pelladex.client.R;
import com.pelladex.client.view.ErrorDialogFragment;
import com.pelladex.client.view.InfoDialogFragment;
import com.pelladex.client.view.ProgressDialogFragment;
import com.pelladex.rest.PelladexResponseCode;

public abstract class AccountSetupFragment extends Fragment
        implements ProgressDialogFragment.ProgressDialogListener,
        InfoDialogFragment.InfoDialogListener,
        ErrorDialogFragment.ErrorDialogListener {

    /**
     * The tags let a dialog be found again in the child fragment manager; hideProgressDialog only
     * works because it looks up the same tag that showProgressDialog used.
     */
    private final static String FRAGMENT_TAG_PROGRESS = "progress_fragment";
    private final static String FRAGMENT_TAG_INFO = "info_fragment";
    private final static String FRAGMENT_TAG_ERROR = "error_fragment";

    @Override
    public void onProgressDialogCancel(String tag) {
        // nothing to do
    }

    @Override
    public void onInfoDialogOk(String tag) {
        // nothing to do
    }

    @Override
    public void onErrorDialogOk(String tag) {
        // nothing to do
    }

    /**
     * The child fragment manager ties the dialog to this fragment rather than to the hosting
     * activity.
     */
    protected void showProgressDialog(boolean isCancelable) {
        // init text
        String text = getResources().getString(R.string.start_progress);

        // create
        ProgressDialogFragment dialog =
                ProgressDialogFragment.newInstance(text, isCancelable);

        // show
        dialog.show(getChildFragmentManager(), FRAGMENT_TAG_PROGRESS);
    }

    /**
     * Looks the dialog up by tag instead of keeping a field, so it still finds it after the
     * fragment is recreated. A null result means no progress dialog is showing, and the call then
     * does nothing.
     */
    protected void hideProgressDialog() {
        ProgressDialogFragment dialog = (ProgressDialogFragment)
                getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PROGRESS);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The third argument to newInstance is false for every info dialog opened through this method.
     */
    protected void showInfoDialog(String title, String message) {
        // create
        InfoDialogFragment dialog = InfoDialogFragment.newInstance(title, message, false);

        // show
        dialog.show(getChildFragmentManager(), FRAGMENT_TAG_INFO);
    }

    /**
     * The message comes from the response code's own string resource, so each code shows its own
     * text.
     */
    protected void showErrorDialog(PelladexResponseCode errorCode) {
        // init title
        String title = getString(R.string.title_error);
        // init message
        String message = getString(errorCode.getTextResId());

        // create
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(title, message);

        // show
        dialog.show(getChildFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    /**
     * Each subclass in this package calls this from onStart to tint its input fields with the
     * branding accent colour.
     */
    public abstract void setViewColors();

}
