/*
 * Hosts the encryption setup screen behind the app lock. It shows the set-password fragment when
 * the user has no encryption yet and the enter-password fragment otherwise. It applies branding
 * colors to the status bar and toolbar, and the up button closes it. Either fragment finishes this
 * activity when its key pair step succeeds.
 */
package com.pelladex.client.activity.crypto;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.activity.login.AccountSetupFragment;
import com.pelladex.client.util.UiUtils;

public class EncryptSetupActivity extends AppLockSecuredActivity {

    // Fragment tags
    static private final String FRAGMENT_TAG_SET_PASSWORD = "set_password_fragment";

    // Member variables
    private PelladexApplication mApplication;

    // Branding
    private BrandingHelper mBrandingHelper;

    // UI references
    private Toolbar mToolbar;

    // Business methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get app
        mApplication = (PelladexApplication) getApplication();

        // Get branding helper
        mBrandingHelper = mApplication.getBrandingHelper();

        // Set content view
        setStatusBarColor();
        // The status bar color is set before the layout is inflated. The toolbar is colored only
        // after it has been found and made the action bar.
        setContentView(R.layout.activity_encrypt_setup);

        // Init actionbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow is enabled only if the toolbar actually produced an action bar.
        if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // Colorize toolbar
        setToolBarColor();

        // Set Fragment
        if(savedInstanceState == null){
            AccountSetupFragment setupFragment;
            // A user without encryption enabled gets EncryptSetPasswordFragment to create a
            // password; a user who already has encryption gets EncryptEnterPasswordFragment.
            if(! mApplication.getUserData().hasEncryptionEnabled()){
                setupFragment = new EncryptSetPasswordFragment();
            }else{
                setupFragment = new EncryptEnterPasswordFragment();
            }
            // Added only on first creation, because after recreation the fragment manager restores
            // the existing fragment. Both fragment types share one tag.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, setupFragment, FRAGMENT_TAG_SET_PASSWORD)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()){
            case android.R.id.home:
                // Up closes this activity instead of navigating to a parent screen.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Color handling
    private void setStatusBarColor(){
        int statusBarBgColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarBgColor);
    }

    private void setToolBarColor(){
        int toolBarBgColor = mBrandingHelper.getToolBarBgColor();
        // Each color is read from the branding helper at call time, so this reflects the branding
        // current when the activity is created.
        UiUtils.setToolbarBgColor(mToolbar, toolBarBgColor);

        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, toolBarIconTextColor);
    }

}
