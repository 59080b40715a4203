/*
 * Gives the login screens a common frame. onCreate keeps the application, setupToolBar styles the
 * tool bar with the branding colors, and showFragment or showNextFragment swap the fragment in the
 * content container. Each subclass decides which fragment is the login one, and onChangeServer
 * shows it again after storing the new server. startMainActivity hands over to DirectoryActivity
 * and closes this screen.
 */
package com.pelladex.client.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.util.UiUtils;

/**
 * Base of the login activities: tool bar, fragment switching in the content container, the
 * server change and the hand-over to the main screen.
 */
public abstract class LoginActivity extends AppCompatActivity {

    private static final String LOG_TAG = LoginActivity.class.getSimpleName();

    protected PelladexApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (PelladexApplication) getApplication();
    }

    // Tool bar

    protected void setupToolBar() {
        // Needs a layout that contains R.id.toolbar, so subclasses call this after setContentView.
        BrandingHelper brandingHelper = mApplication.getBrandingHelper();

        UiUtils.setStatusBarBgColor(this, brandingHelper.getStatusBarBgColor());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Colors are applied after setSupportActionBar, so they reach the bar in use
        UiUtils.setToolbarBgColor(toolbar, brandingHelper.getToolBarBgColor());
        UiUtils.setToolBarIconTextColor(toolbar, brandingHelper.getToolBarIconTextColor());
    }

    // Fragments

    protected void showFragment(Fragment fragment, String tag) {
        Log.d(LOG_TAG, String.format("Showing fragment '%s'.", tag));
        // Replacing without the back stack means Back leaves the activity instead of returning to
        // the previous fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, tag)
                .commit();
    }

    /**
     * Like showFragment, but on the back stack, so Back or Up returns to the previous fragment.
     */
    protected void showNextFragment(Fragment fragment, String tag) {
        Log.d(LOG_TAG, String.format("Showing next fragment '%s'.", tag));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Each subclass shows its first login fragment here; onChangeServer also uses it to restart
     * the login after a server change.
     */
    protected abstract void showLoginFragment();

    // Keyboard

    protected void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Navigation

    /**
     * Opens the main screen in a fresh task, so the start and login screens are gone.
     */
    protected void startMainActivity() {
        Log.d(LOG_TAG, "Starting main activity.");
        Intent intent = new Intent(this, DirectoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Storing the server name makes PelladexSettings rebuild Retrofit for it.
     */
    public void onChangeServer(String serverName) {
        Log.d(LOG_TAG, String.format("Changing server to '%s'.", serverName));
        // The server is stored before the login fragment is shown again, so the new fragment works
        // against the new server.
        mApplication.getSettings().setServerName(serverName);

        hideKeyboard();
        showLoginFragment();
    }
}
