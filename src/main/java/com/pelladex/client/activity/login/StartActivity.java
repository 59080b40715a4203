/*
 * Decides at launch whether the user can skip straight to the directory screen, and otherwise
 * builds a start screen with a login button and an optional register link. Each time the screen
 * resumes, it may run an app update check, and it starts and binds the auth service. That
 * service's callback sends the server-data fetch result either to the login screen or to an error
 * dialog. Pausing cancels the check, clears that callback and unbinds the service. Branding from
 * the application sets the button color and the images, and decides whether the register link or
 * the ingredient logo is shown. Dialogs are looked up again by fragment tag, so they survive
 * recreation.
 */
package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.task.CheckAppUpdateTask;
import com.pelladex.client.util.UiUtils;
import com.pelladex.client.view.AppUpdateDialogFragment;
import com.pelladex.client.view.ErrorDialogFragment;
import com.pelladex.client.view.ProgressDialogFragment;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;

/**
 * Activity that presents an opening screen and handles authentication initialization.
 *
 * {@link AppCompatActivity}
 * {@link CheckAppUpdateTask.CheckAppUpdateCallback}
 * {@link ProgressDialogFragment.ProgressDialogListener}
 * {@link AppUpdateDialogFragment.UpdateDialogListener}
 * {@link ErrorDialogFragment.ErrorDialogListener}
 */

public class StartActivity extends AppCompatActivity implements CheckAppUpdateTask.CheckAppUpdateCallback,
        AppUpdateDialogFragment.UpdateDialogListener, ProgressDialogFragment.ProgressDialogListener,
        ErrorDialogFragment.ErrorDialogListener {

    // Consts.
    private static final String FRAGMENT_TAG_APP_UPDATE = "app_update_fragment";
    /**
     * This tag is used both to show the progress dialog and as the key that onProgressDialogCancel
     * switches on to cancel the fetch.
     */
    private static final String FRAGMENT_TAG_SERVER_PROGRESS = "server_progress_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";


    // Application.
    private PelladexApplication mApplication;

    // Branding.
    private BrandingHelper mBrandingHelper;

    // Services.
    private AuthService mAuthService;

    // Views.
    private ImageView mBackgroundImage;
    private ImageView mLogoImage;
    private Button mLoginButton;
    private LinearLayout mRegisterContainer;
    /**
     * onStart makes this visible exactly when the register container is hidden, and hides it when
     * the container is visible.
     */
    private ImageView mIngredientLogoImage;

    // Dialogs.
    private AppUpdateDialogFragment mAppUpdateDialogFragment;

    // Async.
    private CheckAppUpdateTask mCheckAppUpdateTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the running application object to be a PelladexApplication.
        mApplication = (PelladexApplication) getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();

        TokenData tokenData = mApplication.getTokenData();
        UserData userData = mApplication.getUserData();

        boolean existsToken = tokenData != null;
        // Activated means user data exists and none of the three pending steps remain. For
        // example, a user with a token who must still change the password stays on this screen.
        boolean isUserAccountActivated = userData != null && (!userData.needsToAcceptEula() &&
                !userData.needsToChangeUserName() && !userData.needsToChangePassword());

        // Only a token together with an activated account skips the start screen. In that branch
        // no layout is set and the view fields stay null.
        if (existsToken && isUserAccountActivated) {
            // Open DirectoryActivity and finish this activity.
            startDirectoryActivity();
        }
        else {
            // Set GUI.
            setContentView(R.layout.activity_start);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle("");
            }
            setSupportActionBar(toolbar);

            mBackgroundImage = (ImageView) findViewById(R.id.image_background);
            mLogoImage = (ImageView) findViewById(R.id.image_logo);

            // The login button leads to one of two paths, chosen by a resource flag when it is
            // clicked.
            mLoginButton = (Button) findViewById(R.id.button);
            if (mLoginButton != null) {
                mLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the server is changeable, the login screen opens at once. Otherwise
                        // the preset server's data is fetched first, and login opens only after a
                        // SUCCESS result.
                        boolean isServerChangable = getResources().getBoolean(R.bool.start_server_changeable);
                        if (isServerChangable) {
                            startLoginActivity();
                        }
                        else {
                            fetchServerData();
                        }
                    }
                });
            }

            mRegisterContainer = (LinearLayout) findViewById(R.id.container_register);
            // The register button sits inside the container that onStart shows or hides.
            TextView registerButton = (TextView) findViewById(R.id.button_register);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRegisterWebPage();
                }
            });

            mIngredientLogoImage = (ImageView) findViewById(R.id.image_ingredien_logo);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Branding is reapplied every time the activity becomes visible, not only when it is
        // created.
        int loginButtonBgColor = mBrandingHelper.getStartButtonBgColor();
        UiUtils.setButtonBgColor(mLoginButton, loginButtonBgColor);

        // The register link shows only when there is no run-time branding and the resource flag
        // allows it. For example, with run-time branding present the link is hidden and the
        // ingredient logo shows instead.
        boolean isRegisterEnabled = !mBrandingHelper.hasRunTimeBranding() &&
                getResources().getBoolean(R.bool.start_register_enabled);
        mRegisterContainer.setVisibility(isRegisterEnabled ? View.VISIBLE : View.GONE);
        mIngredientLogoImage.setVisibility(isRegisterEnabled ? View.GONE : View.VISIBLE);

        // There are three cases. Run-time branding loads images from files. No branding of either
        // kind loads the built-in drawables and clears the ingredient logo. Build-time branding
        // alone leaves the layout's own images untouched.
        if (mBrandingHelper.hasRunTimeBranding()) {
            File backgroundImg = mBrandingHelper.getStartBackgroundImage();
            UiUtils.loadImage(mBackgroundImage, backgroundImg);

            File logoImg = mBrandingHelper.getStartLogoImage();
            UiUtils.loadImage(mLogoImage, logoImg);

            File ingredentLogoImg = mBrandingHelper.getStartIngredientLogoImage();
            UiUtils.loadImage(mIngredientLogoImage, ingredentLogoImg);
        }
        else if (!mBrandingHelper.hasBuildTimeBranding()) {
            Drawable backgroundImgDrawable = ContextCompat.getDrawable(this, R.drawable.start_background_p);
            UiUtils.loadImage(mBackgroundImage, backgroundImgDrawable);

            Drawable logoImgDrawable = ContextCompat.getDrawable(this, R.drawable.start_logo);
            UiUtils.loadImage(mLogoImage, logoImgDrawable);

            UiUtils.unloadImage(mIngredientLogoImage);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The update dialog is found again by tag after recreation. This lets
        // isAppUpdateDialogShown see it, so onResume does not start a second check while it is on
        // screen.
        mAppUpdateDialogFragment = (AppUpdateDialogFragment)
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_APP_UPDATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check runs only when the application reports it is needed and no update dialog is
        // already showing.
        if (mApplication.isAppUpdateCheckNeeded() && !isAppUpdateDialogShown()) {
            executeAppUpdateCheck();
        }

        // The service is started as well as bound, so it is not tied only to the lifetime of this
        // binding, which onPause releases.
        startService(new Intent(this, AuthService.class));
        bindService(new Intent(this, AuthService.class), mServiceConnection, Context
                .BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The task field stays set after a check, so any earlier task is cancelled here.
        if (mCheckAppUpdateTask != null) {
            cancelAppUpdateCheck();
        }

        // mAuthService keeps its reference after unbinding. Clearing the callback stops fetch
        // results that arrive after the pause from reaching this activity.
        if (mAuthService != null) {
            mAuthService.setCallback(null);
        }
        unbindService(mServiceConnection);
    }

    // Executes app update check task.
    private void executeAppUpdateCheck() {
        // A new task is built for every check, and its callback is set before execute so the
        // result can reach onAppUpdateNeeded.
        mCheckAppUpdateTask = new CheckAppUpdateTask(mApplication);
        mCheckAppUpdateTask.setCallback(this);
        mCheckAppUpdateTask.execute();
    }

    // Cancels app update check task.
    private void cancelAppUpdateCheck() {
        // The callback is cleared before cancelling, so a late result cannot show the update
        // dialog on a paused activity.
        mCheckAppUpdateTask.setCallback(null);
        mCheckAppUpdateTask.cancel(true);
    }

    // Callback method of app update check task.
    @Override
    public void onAppUpdateNeeded() {
        // This reuses the instance restored in onRestoreInstanceState, and the isAdded check
        // prevents showing it a second time.
        if (mAppUpdateDialogFragment == null) {
            mAppUpdateDialogFragment = AppUpdateDialogFragment.newInstance();
        }

        if (!mAppUpdateDialogFragment.isAdded()) {
            mAppUpdateDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_APP_UPDATE);
        }
    }

    // Server - Auth API.

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            AuthService.AuthServiceBinder binder = (AuthService.AuthServiceBinder) service;
            // The callback is set again on every connection, and each resume reconnects, replacing
            // the one cleared in onPause.
            mAuthService = binder.getService();
            mAuthService.setCallback(new AuthService.Callback() {

                @Override
                public void onServerDataFetched(PelladexResponseCode responseCode) {
                    // Any code other than SUCCESS counts as a failure and is shown through that
                    // code's text resource.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onFetchServerDataSuccess();

                    } else {
                        onFetchServerDataFailure(responseCode);
                    }
                }

                @Override
                public void onStandardLoginCompleted(PelladexResponseCode responseCode) {

                    // Not used.
                }

                @Override
                public void onOAuthLoginCompleted(PelladexResponseCode responseCode) {

                    // Not used.
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        }
    };

    // Fetches server data.
    private void fetchServerData() {
        // A tap before the auth service is connected does nothing.
        if (mAuthService == null) {
            return;
        }
        showServerProgressDialog();
        // The server name comes from the application settings. The result arrives through the
        // callback set in onServiceConnected.
        mAuthService.fetchServerData(mApplication.getSettings().getServerName());
    }

    // Callback method of fetching server data.
    private void onFetchServerDataSuccess() {

        // The progress dialog is dismissed before moving on in both the success and failure paths.
        hideServerProgressDialog();

        // Unlike the stored-token path, this activity is not finished, so pressing back from login
        // returns here.
        startLoginActivity();
    }

    // Callback method of fetching server data.
    private void onFetchServerDataFailure(PelladexResponseCode errorCode) {

        hideServerProgressDialog();

        // The dialog's message is taken from the response code itself.
        showErrorDialog(errorCode);
    }

    // AppUpdateDialogFragment.UpdateDialogListener

    @Override
    public void onUpdateDialogUpdate() {
        // The update button leads to the store page; cancelling does nothing.
        openPlayStore();
    }

    @Override
    public void onUpdateDialogCancel() {
        // Not used.
    }

    // ProgressDialogFragment.ProgressDialogListener

    @Override
    public void onProgressDialogCancel(String fragmentTag) {
        // Only the server progress tag triggers an action here. Any other tag is ignored.
        switch (fragmentTag) {
            case FRAGMENT_TAG_SERVER_PROGRESS :
                // This relies on mAuthService being set, since the progress dialog is shown only
                // after fetchServerData has checked it.
                mAuthService.cancelFetchServerData();
                break;
        }
    }

    // ErrorDialogFragment.ErrorDialogListener

    @Override
    public void onErrorDialogOk(String fragmentTag) {
        // Not used.
    }

    // Returns flag that determines whether the app update dialog is shown or not.
    private boolean isAppUpdateDialogShown() {
        return mAppUpdateDialogFragment != null && mAppUpdateDialogFragment.isAdded();
    }

    // Shows server fetching progress dialog.
    private void showServerProgressDialog() {

        // The dialog is shown under the server progress tag so that hideServerProgressDialog and
        // the cancel callback can identify it.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(
                getResources().getString(R.string.start_progress), true);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_SERVER_PROGRESS);
    }

    // Hides server fetching progress dialog.
    private void hideServerProgressDialog() {

        // The dialog is looked up by tag rather than held in a field, so this still works after
        // recreation. The result is null when no dialog is shown.
        ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_SERVER_PROGRESS);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // Shows error dialog.
    private void showErrorDialog(PelladexResponseCode errorCode) {

        String title = getString(R.string.title_error);
        // Each response code supplies its own string resource id, which becomes the dialog
        // message.
        String message = getString(errorCode.getTextResId());

        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(title, message);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    // Opens register web page.
    private void openRegisterWebPage() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The register address comes from a string resource, so each build can set its own.
        i.setData(Uri.parse(getString(R.string.start_register_link_url)));
        startActivity(i);
    }

    // Starts StandardLoginActivity.
    private void startLoginActivity() {
        startActivity(new Intent(this, StandardLoginActivity.class));
    }

    // Starts DirectoryActivity and finishes current activity.
    private void startDirectoryActivity() {
        Intent intent = new Intent(this, DirectoryActivity.class);
        startActivity(intent);
        // Finishing removes the start screen from the back stack, so back from the directory does
        // not return here.
        finish();
    }

    // Opens PELLADEX app on Google Play.
    private void openPlayStore() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The market scheme opens the store app's page for package com.pelladex.
        i.setData(Uri.parse("market://details?id=com.pelladex"));
        startActivity(i);
    }
}
