/*
 * Base for dialogs that show a progress bar with a percentage and an absolute count in byte units.
 * A subclass must assign mView before calling initViews, which tints the bar and either starts it
 * indeterminate or restores the last saved progress. updateStart sets the total and the absolute
 * format, and updateProgress then moves the bar; both do nothing while the fragment is not added.
 * The format and both counters go into the saved state, so a recreated dialog resumes from its
 * last values.
 */
package com.pelladex.client.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.util.FormatUtils;
import com.pelladex.client.util.UiUtils;

public abstract class ProgressBarDialogFragment extends BaseDialogFragment {

    private static final String STATE_PROGRESS_FORMAT = "progress_format";
    private static final String STATE_PROGRESS_CURRENT = "progress_current";
    private static final String STATE_PROGRESS_TOTAL = "progress_total";

    /**
     * Absolute format used until updateStart replaces it with a byte-interval format from
     * FormatUtils.
     */
    private static final String FORMAT_ABSOLUTE = "%d/%d";
    /**
     * Prints the percentage with no decimals, followed by a literal percent sign.
     */
    private static final String FORMAT_PERCENT = "%.0f %%";
    private static final String FORMAT_ABSOLUTE_DEFAULT = "?/?";
    private static final String FORMAT_PERCENT_DEFAULT = "? %";

    protected AlertDialog mDialog;
    protected RelativeLayout mView;
    private ProgressBar mProgressBar;
    private TextView mPercentTextView;
    private TextView mAbsoluteTextView;

    /**
     * Guards show against adding the fragment twice; nothing in this class resets it.
     */
    protected boolean mShown = false;

    private String mProgressFormatAbsolute = FORMAT_ABSOLUTE;
    /**
     * Counters in the int units returned by FormatUtils rather than raw bytes; these are what the
     * bar and the absolute text display.
     */
    private int mProgressCurrent = 0;
    private int mProgressTotal = 0;

    protected void initViews(Bundle savedInstanceState) {
        // Get application object
        PelladexApplication application = (PelladexApplication)getActivity().getApplication();
        BrandingHelper brandingHelper = application.getBrandingHelper();

        if (savedInstanceState != null) {
            mProgressFormatAbsolute = savedInstanceState.getString(STATE_PROGRESS_FORMAT);
            mProgressCurrent = savedInstanceState.getInt(STATE_PROGRESS_CURRENT, 0);
            mProgressTotal = savedInstanceState.getInt(STATE_PROGRESS_TOTAL, 0);
        }

        mProgressBar = (ProgressBar) mView.findViewById(R.id.view_progress_bar);
        mPercentTextView = (TextView) mView.findViewById(R.id.view_progress_percent);
        mAbsoluteTextView = (TextView) mView.findViewById(R.id.view_progress_absolute);

        int accentColor = brandingHelper.getAccentColor();

        UiUtils.setProgressBarColor(mProgressBar, true, accentColor);

        // Before any transfer started the total is 0 and the bar stays indeterminate.
        if (savedInstanceState == null || mProgressTotal == 0) {
            initProgressBar();
        } else {
            // Restored state with a known total redraws the bar at once instead of waiting for the
            // next update call.
            updateProgressBar(mProgressCurrent, mProgressTotal);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set shown flag before attaching fragment to prevent duplicates
        if (!mShown) {
            mShown = true;
            // mShown is already true at this point, so a show that fails here is not retried by
            // later calls.
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                // Failure to show the dialog is ignored
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Only a retained fragment keeps its dialog across view destruction; otherwise dismissal
        // proceeds as usual.
        if (mDialog != null && getRetainInstance()) {
            // Keep retained dialog from being dismissed
            mDialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_PROGRESS_FORMAT, mProgressFormatAbsolute);
        outState.putInt(STATE_PROGRESS_CURRENT, mProgressCurrent);
        outState.putInt(STATE_PROGRESS_TOTAL, mProgressTotal);

        super.onSaveInstanceState(outState);
    }

    // // // // // // // // // //
    // Progress bar update interface

    public void updateStart(long totalBytes) {
        if (isAdded()) {
            mProgressFormatAbsolute = FormatUtils.createReadableByteIntervalFormat(totalBytes);
            // The total is scaled and stored first, because updateProgress and every later call
            // draw against mProgressTotal.
            mProgressTotal = FormatUtils.calculateTotalBytesProgress(totalBytes);
            updateProgress(mProgressCurrent, mProgressTotal);
        }
    }

    public void updateProgress(long currentBytes, long totalBytes) {
        if (isAdded()) {
            // Only the current value is recomputed here; the bar's maximum stays whatever
            // updateStart stored, so updateStart must come first.
            mProgressCurrent = FormatUtils.calculateCurrentBytesProgress(currentBytes, totalBytes);
            updateProgressBar(mProgressCurrent, mProgressTotal);
        }
    }

    private void initProgressBar() {
        // Loading progress bar
        mProgressBar.setIndeterminate(true);
        // Zero progress with a maximum of 1 keeps the bar in a defined state while it spins.
        mProgressBar.setProgress(0);
        mProgressBar.setMax(1);

        mPercentTextView.setText(FORMAT_PERCENT_DEFAULT);
        mAbsoluteTextView.setText(FORMAT_ABSOLUTE_DEFAULT);
    }

    private void updateProgressBar(int current, int total) {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(current);
        mProgressBar.setMax(total);

        mPercentTextView.setText(String.format(FORMAT_PERCENT, calculatePercentage(current, total)));
        mAbsoluteTextView.setText(String.format(mProgressFormatAbsolute, current, total));
    }

    /**
     * For example, current 25 of total 200 gives 12.5, which FORMAT_PERCENT shows as "13 %".
     */
    private float calculatePercentage(int current, int total) {
        return (((float)current / total) * 100);
    }
}
