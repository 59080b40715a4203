/*
 * Runs the app's settings screen. It adds a SettingsFragment that reports user actions back
 * through the public callback methods, and it writes each choice into the application's shared
 * PelladexSettings and PelladexStates objects. Confirmations and list choices appear as
 * DecisionDialogFragment or RadioGroupDialogFragment dialogs, and their results return through
 * listener methods that switch on the tag each dialog was shown with. PIN handling goes to
 * AppLockActivity and folder choice goes to PickerActivity, and request codes route their results.
 * Each start checks settings against state that may have changed outside the app, each resume
 * refreshes titles, enabled states and summaries, and a receiver active only while resumed keeps
 * the cache-size summary current.
 */
package com.pelladex.client.activity.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.PelladexSettings;
import com.pelladex.client.PelladexStates;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockActivity;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.activity.directory.PickerActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.CacheService;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.util.FormatUtils;
import com.pelladex.client.util.UiUtils;
import com.pelladex.client.view.DecisionDialogFragment;
import com.pelladex.client.view.RadioGroupDialogFragment;

import java.io.File;

/**
 * Serves as the host for SettingsFragment and as the single listener for both dialog types. The
 * dialogs only report a tag and a value, so all decisions about what to store are made here.
 */
public class SettingsActivity extends AppLockSecuredActivity implements DecisionDialogFragment.DecisionDialogListener, RadioGroupDialogFragment.RadioGroupDialogListener {

    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each value
     * must stay distinct from the others, including the permission request code below.
     */
    private static final int REQUEST_CODE_PIN_CODE_ACTIVATE = 0;
    private static final int REQUEST_CODE_PIN_CODE_CHANGE = 1;
    private static final int REQUEST_CODE_PIN_CODE_DEACTIVATE = 2;

    private static final int REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER = 3;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to continue the
     * camera-upload enabling flow.
     */
    private static final int REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS = 4;

    /**
     * The settings tag lets onCreate find a fragment the framework has already restored. The
     * dialog tags are the only way the listener callbacks know which dialog answered, so each tag
     * must be unique.
     */
    private static final String FRAGMENT_TAG_SETTINGS = "settings_fragment";
    private static final String FRAGMENT_TAG_PIN_CODE_LOCK_TIMEOUT = "pin_code_lock_timeout_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING = "camera_upload_existing_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_ITEMS = "camera_upload_items_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE = "camera_upload_mobile_fragment";
    private static final String FRAGMENT_TAG_APP_ICON = "app_icon_fragment";
    private static final String FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE = "clear_download_cache_fragment";
    private static final String FRAGMENT_TAG_CLEAR_THUMBNAILS = "clear_thumbnails_fragment";
    private static final String FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE = "thumbnail_download_mobile_fragment";

    /**
     * Assigned once in onCreate from the application object. Every method below reads or writes
     * these shared instances instead of keeping its own copies of setting values.
     */
    private PelladexApplication mApplication;
    private BrandingHelper mBrandingHelper;
    private PelladexSettings mSettings;
    private PelladexStates mStates;

    private Toolbar mToolbar;
    private SettingsFragment mSettingsFragment;

    /**
     * Recomputes the displayed disk usage when the cache or thumbnails have been deleted. Any
     * other action is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case CacheService.EVENT_CACHE_DELETED:
                case CacheService.EVENT_THUMBNAILS_DELETED:
                    updateCacheSizeSummary();
                    break;
                default:
            }
        }
    };
    /**
     * Set on registration so that unregisterReceiver is skipped if no registration has happened
     * yet.
     */
    private boolean mIsReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(LOG_TAG, "STATE: onCreate");

        // The cast requires the manifest's application class to be PelladexApplication.
        mApplication = (PelladexApplication) getApplication();

        mBrandingHelper = mApplication.getBrandingHelper();
        mSettings = mApplication.getSettings();
        mStates = mApplication.getStates();

        // Reads mBrandingHelper, so it must run after the helper is assigned above.
        setStatusBarColor();

        setContentView(R.layout.activity_settings);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Uses mToolbar, so it must follow the findViewById call.
        setToolBarColor();

        // After a configuration change the platform fragment manager restores the fragment itself,
        // and looking it up by tag prevents a second copy from being added. The arguments are
        // built only when the fragment is created for the first time. Dialogs below use the
        // support fragment manager, so lookups must use the matching manager.
        mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG_SETTINGS);
        if (mSettingsFragment == null) {
            Bundle args = new Bundle();
            // These flags tell the fragment which sections apply: app lock and camera upload are
            // switched by resource booleans, and fingerprint depends on device hardware.
            args.putBoolean(SettingsFragment.ARG_APP_LOCK_ENABLED, getResources().getBoolean(R.bool.app_lock_enabled));
            args.putBoolean(SettingsFragment.ARG_FINGERPRINT_HARDWARE_AVAILABLE, mApplication.getAppLockHelper().isFingerprintHardwareAvailable());
            args.putBoolean(SettingsFragment.ARG_CAMERA_UPLOAD_ENABLED, getResources().getBoolean(R.bool.camera_upload_enabled));
            mSettingsFragment = new SettingsFragment();
            mSettingsFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.container_content, mSettingsFragment, FRAGMENT_TAG_SETTINGS)
                    .commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.v(LOG_TAG, "STATE: onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.v(LOG_TAG, "STATE: onStart");

        // check if fingerprint has been removed outside of app
        if (!mApplication.getAppLockHelper().isFingerprintEnrolled()) {
            // Only ever switches fingerprint unlock off here. Re-enabling is left to the user once
            // a fingerprint is enrolled again.
            mSettings.setFingerprintUnlockEnabled(false);
        }

        // check if permission to access external storage has been revoked outside of app
        if (!mApplication.hasReadExternalStoragePermission()) {
            mSettings.setCameraUploadEnabled(false);
            // Pushes the now-false flag back into the preference toggle, so a checked switch does
            // not remain visible after the permission has been revoked.
            updateCameraUploadPref();
        }

        // check if camera upload folder still exists otherwise reset camera upload
        if (!existsNode(mSettings.getCameraUploadFolderId())) {
            mSettings.setCameraUploadEnabled(false);
            mSettings.setCameraUploadFolderId(PelladexConstants.NodeIds.ROOT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(LOG_TAG, "STATE: onResume");

        // Paired with the unregistration in onPause, so events are received only while the screen
        // is in the foreground. The refresh calls below pick up anything that was missed.
        registerReceiver();

        // These refreshes run on every resume. onActivityResult is delivered before onResume, so
        // changes made there, such as a new or removed PIN, appear here without a separate
        // refresh.
        updateAppLockActivateTitle();
        enablePinCodeChangePref();
        enableFingerprintUnlockPref();
        enablePinCodeLockTimeoutPref();
        updatePinCodeLockTimeoutSummary();
        updateCameraUploadItemsSummary();
        updateCameraUploadFolderSummary();
        updateAppIconSummary();
        updateCacheSizeSummary();
        updateServerSummary();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(LOG_TAG, "STATE: onPause");

        unregisterReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow simply closes the screen instead of navigating to a parent
                // activity.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CacheService.EVENT_CACHE_DELETED);
        filter.addAction(CacheService.EVENT_THUMBNAILS_DELETED);
        registerReceiver(mReceiver, filter, PelladexConstants.PERMISSION_EVENT, null);
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * A non-null PIN is the only signal that app lock is active. This method and the three after
     * it do nothing when the app_lock_enabled resource is false.
     */
    private void updateAppLockActivateTitle() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            boolean isPinCodeEnabled = (mSettings.getPinCode() != null);
            String title = (isPinCodeEnabled)? getString(R.string.pref_title_pin_code_deactivate) : getString(R.string.pref_title_pin_code_activate);
            mSettingsFragment.updatePreferenceTitle(PelladexSettings.PREF_KEY_PIN_CODE, title);
        }
    }

    private void enablePinCodeChangePref() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            boolean isPinCodeEnabled = (mSettings.getPinCode() != null);
            mSettingsFragment.enablePreference(PelladexSettings.PREF_KEY_PIN_CODE_CHANGE, isPinCodeEnabled);
        }
    }

    private void enableFingerprintUnlockPref() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            boolean isPinCodeEnabled = (mSettings.getPinCode() != null);
            boolean isFingerprintEnrolled = mApplication.getAppLockHelper().isFingerprintEnrolled();
            // Fingerprint unlock can be toggled only when a PIN exists and a fingerprint is
            // enrolled. For example, a PIN is set but no fingerprint is enrolled gives false, so
            // the preference is greyed out.
            mSettingsFragment.enablePreference(PelladexSettings.PREF_KEY_FINGERPRINT_UNLOCK, (isPinCodeEnabled && isFingerprintEnrolled));
        }
    }

    private void enablePinCodeLockTimeoutPref() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            boolean isPinCodeEnabled = (mSettings.getPinCode() != null);
            mSettingsFragment.enablePreference(PelladexSettings.PREF_KEY_PIN_CODE_LOCK_TIMEOUT, isPinCodeEnabled);
        }
    }

    private void updatePinCodeLockTimeoutSummary() {
        // The stored integer is turned into a string because the resource values array holds
        // strings. A value with no matching entry produces an empty summary.
        String lockTimeoutValue = Integer.toString(mSettings.getPinCodeLockTimeout());
        String lockTimeoutDescription = getValueDescription(R.array.pref_lock_timeout_values, R.array.pref_lock_timeout_descriptions, lockTimeoutValue);
        mSettingsFragment.updatePreferenceSummary(PelladexSettings.PREF_KEY_PIN_CODE_LOCK_TIMEOUT, lockTimeoutDescription);
    }

    /**
     * Syncs the toggle with the stored flag. It is skipped when camera upload is disabled by
     * resource, because the fragment was told that section is absent.
     */
    private void updateCameraUploadPref() {
        if (getResources().getBoolean(R.bool.camera_upload_enabled)) {
            boolean isCameraUploadEnabled = mSettings.isCameraUploadEnabled();
            mSettingsFragment.updatePreference(PelladexSettings.PREF_KEY_CAMERA_UPLOAD, isCameraUploadEnabled);
        }
    }

    private void updateCameraUploadItemsSummary() {
        String cameraUploadItemsValue = mSettings.getCameraUploadItems();
        String cameraUploadItemsDescription = getValueDescription(R.array.pref_camera_upload_items_values, R.array.pref_camera_upload_items_descriptions, cameraUploadItemsValue);
        mSettingsFragment.updatePreferenceSummary(PelladexSettings.PREF_KEY_CAMERA_UPLOAD_ITEMS, cameraUploadItemsDescription);
    }

    private void updateCameraUploadFolderSummary() {
        if (getResources().getBoolean(R.bool.camera_upload_enabled)) {
            long cameraUploadFolderNodeId = mSettings.getCameraUploadFolderId();
            // The summary is updated only for positive ids; otherwise the existing summary stays.
            // If the provider has no row for the id, getNodePath returns null and that null is
            // passed on as the summary.
            if (cameraUploadFolderNodeId > 0) {
                mSettingsFragment.updatePreferenceSummary(PelladexSettings.PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, getNodePath(cameraUploadFolderNodeId));
            }
        }
    }

    private void updateAppIconSummary() {
        String appIconValue = Integer.toString(mSettings.getAppIcon());
        String appIconDescription = getValueDescription(R.array.pref_app_icon_values, R.array.pref_app_icon_descriptions, appIconValue);
        mSettingsFragment.updatePreferenceSummary(PelladexSettings.PREF_KEY_APP_ICON, appIconDescription);
    }

    private void updateCacheSizeSummary() {
        // The size is computed by walking the cache directories on the calling thread each time
        // this runs.
        mSettingsFragment.updatePreferenceSummary(PelladexSettings.PREF_KEY_DOWNLOAD_CACHE_CURRENT_SIZE, getCacheSize());
    }

    private void updateServerSummary(){
        mSettingsFragment.updatePreferenceSummary(PelladexSettings.PREF_KEY_SERVER_INFO, mApplication.getSettings().getServerName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS:
                // Exactly one result is expected, since only one permission is requested. An empty
                // array, as when the request is interrupted, is treated like a denial and turns
                // camera upload off. When the permission is granted but no folder has been picked
                // yet, the flag is not set here; onActivityResult sets it once a folder is chosen.
                if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (mSettings.getCameraUploadFolderId() == PelladexConstants.NodeIds.ROOT) {
                        startCameraUploadFolderPickerActivity();
                    } else {
                        mSettings.setCameraUploadEnabled(true);
                    }
                } else {
                    mSettings.setCameraUploadEnabled(false);
                }
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For all three PIN request codes, a result other than RESULT_OK leaves the settings
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        String pinCode;
        long targetNodeId;

        switch (requestCode) {
            // Activation and change store whatever PIN AppLockActivity returns in the EXTRA_PIN
            // extra.
            case REQUEST_CODE_PIN_CODE_ACTIVATE:
                if (resultCode == Activity.RESULT_OK) {
                    pinCode = data.getStringExtra(AppLockActivity.EXTRA_PIN);
                    mSettings.setPinCode(pinCode);
                }
                break;
            case REQUEST_CODE_PIN_CODE_CHANGE:
                if (resultCode == Activity.RESULT_OK) {
                    pinCode = data.getStringExtra(AppLockActivity.EXTRA_PIN);
                    mSettings.setPinCode(pinCode);
                }
                break;
            case REQUEST_CODE_PIN_CODE_DEACTIVATE:
                if (resultCode == Activity.RESULT_OK) {
                    // Fingerprint unlock is cleared together with the PIN because it is allowed
                    // only while a PIN exists.
                    mSettings.setPinCode(null);
                    mSettings.setFingerprintUnlockEnabled(false);
                }
                break;
            case REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER:
                // If the picker is cancelled and no folder was ever chosen, upload is switched
                // off. If it is cancelled while a folder is already set, the earlier state is
                // kept, because neither branch runs.
                if ((resultCode != Activity.RESULT_OK) && (mSettings.getCameraUploadFolderId() == PelladexConstants.NodeIds.ROOT)) {
                    mSettings.setCameraUploadEnabled(false);
                } else if (resultCode == Activity.RESULT_OK) {
                    // Defaults to 0 if the picker returns no id. The folder summary is refreshed
                    // right away, before the flag is enabled and the dialog asking about already
                    // existing items is shown.
                    targetNodeId = data.getLongExtra(PickerActivity.EXTRA_TARGET_NODE_ID, 0);
                    mSettings.setCameraUploadFolderId(targetNodeId);
                    updateCameraUploadFolderSummary();
                    mSettings.setCameraUploadEnabled(true);
                    showCameraUploadExistingDialog();
                }
                break;
            default:
        }
    }

    // callbacks from SettingsFragment
    public void onPinCodeActivateDeactivate() {
        String pinCodeValue = mSettings.getPinCode();
        if (pinCodeValue == null) {
            startPinCodeActivateActivity();
        } else {
            startPinCodeDeactivateActivity(pinCodeValue);
        }
    }

    public void onPinCodeChange() {
        startPinCodeChangeActivity(mSettings.getPinCode());
    }

    /**
     * The dialog preselects the current timeout. The chosen value returns as a string through
     * onRadioGroupDialogSelect under the lock-timeout tag.
     */
    public void onSelectPinCodeLockTimeout() {
        int headingResId = R.string.pref_title_lock_timeout;
        String[] valuesArray = getResources().getStringArray(R.array.pref_lock_timeout_values);
        String[] descriptionsArray = getResources().getStringArray(R.array.pref_lock_timeout_descriptions);
        String currentlyActiveValue = Integer.toString(mSettings.getPinCodeLockTimeout());

        RadioGroupDialogFragment fragment;
        fragment = RadioGroupDialogFragment.newInstance(headingResId, valuesArray, descriptionsArray, currentlyActiveValue);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_PIN_CODE_LOCK_TIMEOUT);
    }

    /**
     * Enabling never writes the flag directly while the permission is missing. It comes later from
     * onRequestPermissionsResult or from the picker result. On API levels below M, the permission
     * branch does nothing.
     */
    public void onCameraUploadEnabled(boolean isEnabled) {
        if (isEnabled) {
            if (!mApplication.hasReadExternalStoragePermission()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS);
                        }
                    }
                }).start();
            } else {
                // ROOT means no upload folder has been chosen, so the picker must run first.
                if (mSettings.getCameraUploadFolderId() == PelladexConstants.NodeIds.ROOT) {
                    startCameraUploadFolderPickerActivity();
                } else {
                    mSettings.setCameraUploadEnabled(true);
                }
            }
        } else {
            mSettings.setCameraUploadEnabled(false);
        }
    }

    public void onSelectCameraUploadItems() {
        int headingResId = R.string.pref_title_camera_upload_items;
        String[] valuesArray = getResources().getStringArray(R.array.pref_camera_upload_items_values);
        String[] descriptionsArray = getResources().getStringArray(R.array.pref_camera_upload_items_descriptions);
        String currentlyActiveValue = mSettings.getCameraUploadItems();

        RadioGroupDialogFragment fragment = RadioGroupDialogFragment.newInstance(headingResId, valuesArray, descriptionsArray, currentlyActiveValue);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_ITEMS);
    }

    /**
     * Turning mobile upload on needs confirmation, and the setting is written only by the dialog
     * callbacks. Turning it off takes effect immediately.
     */
    public void onCameraUploadMobileEnabled(boolean isEnabled) {
        if (isEnabled) {
            int headingResId = R.string.pref_title_camera_upload_mobile;
            int messageResId = R.string.pref_message_camera_upload_mobile;

            DialogFragment fragment = DecisionDialogFragment.newInstance(headingResId, messageResId);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE);
        } else {
            mSettings.setCameraUploadMobile(false);
        }
    }

    /**
     * Always opens the picker. Its result is handled by the same branch in onActivityResult that
     * the enable flow uses.
     */
    public void onSelectCameraUploadFolder() {
        startCameraUploadFolderPickerActivity();
    }

    public void onSelectAppIcon() {
        int headingResId = R.string.pref_title_app_icon;
        String[] valuesArray = getResources().getStringArray(R.array.pref_app_icon_values);
        String[] descriptionsArray = getResources().getStringArray(R.array.pref_app_icon_descriptions);
        String currentlyActiveValue = Integer.toString(mSettings.getAppIcon());

        RadioGroupDialogFragment fragment = RadioGroupDialogFragment.newInstance(headingResId, valuesArray, descriptionsArray, currentlyActiveValue);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_APP_ICON);
    }

    /**
     * Only shows the confirmation dialog; deletion starts in onDecisionDialogOk.
     */
    public void onClearDownloadCache() {
        int headingResId = R.string.pref_title_download_cache_clear;
        int messageResId = R.string.pref_message_download_cache_clear;

        DialogFragment fragment = DecisionDialogFragment.newInstance(headingResId, messageResId);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE);
    }

    public void onClearThumbnails() {
        int headingResId = R.string.pref_title_thumbnails_clear;
        int messageResId = R.string.pref_message_thumbnails_clear;

        DialogFragment fragment = DecisionDialogFragment.newInstance(headingResId, messageResId);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_THUMBNAILS);
    }

    /**
     * Mirrors the mobile camera-upload flow: on is confirmed through a dialog, off is stored at
     * once.
     */
    public void onThumbnailDownloadMobileEnabled(boolean isEnabled) {
        if (isEnabled) {
            int headingResId = R.string.pref_title_thumbnail_download_mobile;
            int messageResId = R.string.pref_message_thumbnail_download_mobile;

            DialogFragment fragment;
            fragment = DecisionDialogFragment.newInstance(headingResId, messageResId);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE);
        } else {
            mSettings.setThumbnailDownloadMobile(false);
        }
    }

    /**
     * The URLs come from the branding helper and open through an implicit VIEW intent.
     */
    public void onOpenImprintUrl() {
        openUrlInBrowser(mBrandingHelper.getImprintUrl());
    }

    public void onOpenPrivacyUrl() {
        openUrlInBrowser(mBrandingHelper.getPrivacyUrl());
    }

    public void onShowSoftwareLicenses() {
        // Opens the license screen as a plain activity with no result expected.
        Intent intent = new Intent(this, LicenseActivity.class);
        startActivity(intent);
    }

    // callbacks from DecisionDialogFragment
    @Override
    public void onDecisionDialogOk(String fragmentTag) {
        // Confirming the existing-items dialog resets the stored last camera upload id to 0.
        // Confirming the cache clear starts the deletion and then immediately offers the separate
        // thumbnail-clearing dialog, so clearing the cache never removes thumbnails without its
        // own confirmation.
        switch(fragmentTag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING:
                mStates.setLastCameraUploadId(0);
                break;
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE:
                mSettings.setCameraUploadMobile(true);
                break;
            case FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE:
                executeClearDownloadCache();
                onClearThumbnails();
                break;
            case FRAGMENT_TAG_CLEAR_THUMBNAILS:
                executeClearThumbnails();
                break;
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE:
                mSettings.setThumbnailDownloadMobile(true);
                break;
            default:
        }
    }

    @Override
    public void onDecisionDialogCancel(String fragmentTag) {
        // Cancelling writes false explicitly, so the stored setting matches the rejected
        // confirmation whatever the toggle showed. The other tags need nothing on cancel.
        switch(fragmentTag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE:
                mSettings.setCameraUploadMobile(false);
                break;
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE:
                mSettings.setThumbnailDownloadMobile(false);
                break;
            default:
        }
    }

    // callbacks from RadioGroupDialogFragment
    @Override
    public void onRadioGroupDialogSelect(String fragmentTag, String selectedValue) {
        // Timeout and icon values are parsed back to int, while camera upload items stay strings.
        // The parsing relies on the resource value arrays holding numeric strings, since a
        // non-numeric one makes Integer.parseInt throw. Summaries are refreshed here because
        // dismissing a dialog does not pause the activity, so onResume will not run.
        switch(fragmentTag) {
            case FRAGMENT_TAG_PIN_CODE_LOCK_TIMEOUT:
                int pinCodeLockTimeoutValue = Integer.parseInt(selectedValue);
                mSettings.setPinCodeLockTimeout(pinCodeLockTimeoutValue);
                updatePinCodeLockTimeoutSummary();
                break;
            case FRAGMENT_TAG_CAMERA_UPLOAD_ITEMS:
                mSettings.setCameraUploadItems(selectedValue);
                updateCameraUploadItemsSummary();
                break;
            case FRAGMENT_TAG_APP_ICON:
                int appIconValue = Integer.parseInt(selectedValue);
                mSettings.setAppIcon(appIconValue);
                updateAppIconSummary();
                break;
            default:
        }
    }

    @Override
    public void onRadioGroupDialogCancel(String fragmentTag) {
        // nothing to be done in this case
    }

    // services
    public void executeClearDownloadCache() {
        // The deletion itself runs in CacheService. mReceiver refreshes the size summary when the
        // matching deletion event arrives.
        Intent intent = new Intent(this, CacheService.class);
        intent.setAction(CacheService.ACTION_DELETE_CACHE);
        startService(intent);
    }

    public void executeClearThumbnails() {
        // The thumbnail service receives the cancel action first, then the cache service is asked
        // to delete thumbnails.
        Intent cancelThumbnailIntent = new Intent(this, ThumbnailService.class);
        cancelThumbnailIntent.setAction(ThumbnailService.ACTION_CANCEL);
        startService(cancelThumbnailIntent);

        Intent clearCacheIntent = new Intent(this, CacheService.class);
        clearCacheIntent.setAction(CacheService.ACTION_DELETE_THUMBNAILS);
        startService(clearCacheIntent);
    }

    /**
     * Colors come from branding so the screen matches the configured theme.
     */
    private void setStatusBarColor() {
        int statusBarBgColor = mBrandingHelper.getStatusBarBgColor();
        UiUtils.setStatusBarBgColor(this, statusBarBgColor);
    }

    private void setToolBarColor() {
        int toolBarBgColor = mBrandingHelper.getToolBarBgColor();
        UiUtils.setToolbarBgColor(mToolbar, toolBarBgColor);

        int toolBarIconTextColor = mBrandingHelper.getToolBarIconTextColor();
        UiUtils.setToolBarIconTextColor(mToolbar, toolBarIconTextColor);
    }

    private void startPinCodeActivateActivity() {
        Intent intent = new Intent(this, AppLockActivity.class);
        intent.setAction(AppLockActivity.ACTION_ACTIVATE_PIN);
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_ACTIVATE);
    }

    private void startPinCodeChangeActivity(String pinCode) {
        Intent intent = new Intent(this, AppLockActivity.class);
        intent.setAction(AppLockActivity.ACTION_CHANGE_PIN);
        // The current PIN goes into the EXTRA_PIN extra for the change and deactivate flows, and
        // the activity returns a new PIN in the same extra for change.
        intent.putExtra(AppLockActivity.EXTRA_PIN, pinCode);
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_CHANGE);
    }

    private void startPinCodeDeactivateActivity(String pinCode) {
        Intent intent = new Intent(this, AppLockActivity.class);
        intent.setAction(AppLockActivity.ACTION_DEACTIVATE_PIN);
        intent.putExtra(AppLockActivity.EXTRA_PIN, pinCode);
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_DEACTIVATE);
    }

    private void startCameraUploadFolderPickerActivity() {
        // The title and action icon are given as resource ids. A successful pick returns the node
        // id in EXTRA_TARGET_NODE_ID.
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_TITLE_TEXT_ID, R.string.activity_title_camera_upload_folder);
        intent.putExtra(PickerActivity.EXTRA_ACTION_DRAWABLE_ID, R.drawable.ic_done_white_24dp);
        startActivityForResult(intent, REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER);
    }

    /**
     * Shown only after a folder has been picked successfully; the answer is handled under its tag
     * in onDecisionDialogOk.
     */
    private void showCameraUploadExistingDialog() {
        int headingResId = R.string.pref_title_camera_upload_existing;
        int messageResId = R.string.pref_message_camera_upload_existing;

        DialogFragment fragment = DecisionDialogFragment.newInstance(headingResId, messageResId);
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING);
    }

    /**
     * A node counts as existing when its URI query yields at least one row. A null cursor is
     * treated as not existing. The cursor is closed in both cases.
     */
    private boolean existsNode(long nodeId) {
        boolean nodeExists = false;

        Uri nodeUri = PelladexProviderContract.Nodes.buildUri(nodeId);
        Cursor cursor = getContentResolver().query(nodeUri,
                new String[] {"parent_path", "name"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                nodeExists = true;
            }
            cursor.close();
        }

        return nodeExists;
    }

    /**
     * Builds the display path by joining the two columns in projection order. For example,
     * parent_path "/Photos/" and name "Camera" give "/Photos/Camera". The result is null when no
     * row is found.
     */
    private String getNodePath(long nodeId) {
        String path = null;

        Uri nodeUri = PelladexProviderContract.Nodes.buildUri(nodeId);
        Cursor cursor = getContentResolver().query(nodeUri,
                new String[] {"parent_path", "name"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String parentPath = cursor.getString(0);
                String name = cursor.getString(1);
                path = parentPath + name;
            }
            cursor.close();
        }

        return path;
    }

    /**
     * The values and descriptions arrays are read as parallel arrays matched by index. For
     * example, values {"1","2"} with descriptions {"Small","Large"} and value "2" gives "Large".
     * The first match wins, no match returns "", and the descriptions array must be at least as
     * long as the values array.
     */
    private String getValueDescription(int valuesArrayId, int descriptionsArrayId, String value) {
        String description = "";

        String[] valuesArray = getResources().getStringArray(valuesArrayId);
        String[] descriptionsArray = getResources().getStringArray(descriptionsArrayId);
        for (int i = 0; i < valuesArray.length; i++) {
            if (valuesArray[i].equals(value)) {
                description = descriptionsArray[i];
                break;
            }
        }

        return description;
    }

    private String getCacheSize(){
        // All three directories sit under the app's internal files directory. Their byte totals
        // are added together and then formatted by FormatUtils into a readable string.
        File downloadsDir=new File( getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.DOWNLOADS );
        File imagesDir=new File( getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.IMAGES );
        File thumbnailsDir=new File( getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.THUMBNAILS );
        long size = getFolderSize(downloadsDir);
        size += getFolderSize(imagesDir);
        size += getFolderSize(thumbnailsDir);
        //convert the size
        return FormatUtils.createReadableByteCountString(size);
    }

    /**
     * Sums file sizes recursively. A plain file returns its length, and File.length returns 0 for
     * a path that does not exist. For example, a folder with files of 100 and 200 bytes and a
     * subfolder holding 50 bytes totals 350.
     */
    private long getFolderSize(File folder) {
        long size = 0;
        if (folder.isDirectory()) {
            for (File child : folder.listFiles()){
                size += getFolderSize(child);
            }
        } else {
            size = folder.length();
        }

        return size;
    }

    /**
     * Uses an implicit VIEW intent, so any installed app that handles the URI's scheme can open
     * it.
     */
    private void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

}
