/*
 * Shows the license screen behind the app lock. On creation it colors the status bar from the
 * branding, sets the layout and a toolbar with an up arrow, then colors that toolbar. Choosing up
 * simply finishes the activity.
 */
package com.pelladex.client.activity.setting;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.util.UiUtils;

/**
 * Activity that presents the license screen.
 *
 * {@link AppLockSecuredActivity}
 */

public class LicenseActivity extends AppLockSecuredActivity {

    // Application.
    private PelladexApplication mApplication;

    // Branding.
    private BrandingHelper mBrandingHelper;

    // Views.
    private Toolbar mToolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (PelladexApplication) getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();

        // mBrandingHelper must already be assigned, because the status bar color is read from it.
        setStatusBarColor();

        // Set GUI.
        setContentView(R.layout.activity_license);

        // Set toolbar.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show up navigation.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This must come after findViewById, because the colors are applied to the mToolbar view
        // found above.
        setToolBarColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemSelected;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just closes this screen and returns to whichever screen opened it, not to a
                // fixed parent.
                finish();
                isItemSelected = true;
                break;

            default:
                // All other menu items are left to the superclass, whose return value decides
                // whether the item was handled.
                isItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return isItemSelected;
    }

    // Sets the color of the status bar.
    private void setStatusBarColor() {

        int statusBarBgColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarBgColor);
    }

    // Sets the color of the toolbar.
    private void setToolBarColor() {

        int toolBarBgColor = mBrandingHelper.getToolBarBgColor();
        // The background is set first, then the icon and text color, both read from the branding
        // helper.
        UiUtils.setToolbarBgColor(mToolbar, toolBarBgColor);

        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, toolBarIconTextColor);
    }
}
