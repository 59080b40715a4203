/*
 * Gives typed access to the user's settings in the default shared-preferences file and reacts when
 * some of them change. Each getter supplies a default when the key is missing, taken from a
 * constant or from a string or boolean resource. Each setter writes with apply(), which updates
 * the in-memory values at once and saves to disk in the background. The constructor registers the
 * instance as a change listener. onSharedPreferenceChanged then rebuilds the HTTP client after a
 * server change, starts or stops camera upload work, passes camera upload options to
 * CameraUploadService by intent, and changes the app icon.
 */
package com.pelladex.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelladex.client.service.upload.CameraObserver;
import com.pelladex.client.service.upload.CameraUploadService;

public class PelladexSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Preference category keys
    public static final String PREF_CAT_KEY_ACCOUNT = "pref_category_account";
    public static final String PREF_CAT_KEY_CAMERA_UPLOAD = "pref_category_camera_upload";
    public static final String PREF_CAT_KEY_ADVANCED = "pref_category_advanced";
    public static final String PREF_CAT_KEY_INFO = "pref_category_info";

    // Preference keys
    public static final String PREF_KEY_SERVER_NAME = "pref_server_name";
    public static final String PREF_KEY_LAYOUT_TYPE = "pref_layout_type";
    public static final String PREF_KEY_CAMERA_UPLOAD = "pref_camera_upload";
    public static final String PREF_KEY_CAMERA_UPLOAD_ITEMS = "pref_camera_upload_items";
    public static final String PREF_KEY_CAMERA_UPLOAD_MOBILE = "pref_camera_upload_mobile";
    public static final String PREF_KEY_CAMERA_UPLOAD_FOLDER_ID = "pref_camera_upload_folder_id";
    public static final String PREF_KEY_PIN_CODE = "pref_pin_code";
    public static final String PREF_KEY_PIN_CODE_CHANGE = "pref_pin_code_change";
    public static final String PREF_KEY_FINGERPRINT_UNLOCK = "pref_fingerprint_unlock";
    public static final String PREF_KEY_PIN_CODE_LOCK_TIMEOUT = "pref_pin_code_lock_timeout";
    public static final String PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE = "pref_thumbnail_download_mobile";
    public static final String PREF_KEY_APP_ICON = "pref_app_icon";
    public static final String PREF_KEY_DOWNLOAD_CACHE_CLEAR = "pref_download_cache_clear";
    public static final String PREF_KEY_DOWNLOAD_CACHE_CURRENT_SIZE = "pref_download_cache_current_size";
    public static final String PREF_KEY_SHOW_SOFTWARE_LICENSES = "pref_software_licenses";
    public static final String PREF_KEY_SERVER_INFO = "pref_server_info";
    public static final String PREF_KEY_VERSION = "pref_version";
    public static final String PREF_KEY_OPEN_IMPRINT_URL = "pref_imprint";
    public static final String PREF_KEY_OPEN_PRIVACY_URL = "pref_privacy";

    // Preference default values
    private static final String PREF_DEFAULT_PIN_CODE = null;
    /**
     * Kept as a string because the timeout is stored as a string; getPinCodeLockTimeout parses it
     * into 300.
     */
    private static final String PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT = "300";
    private static final int PREF_DEFAULT_LAYOUT_TYPE = 0;
    private static final boolean PREF_DEFAULT_CAMERA_UPLOAD = false;
    private static final String PREF_DEFAULT_CAMERA_UPLOAD_ITEMS =
            PelladexConstants.CameraUploadItems.ALL;
    private static final long PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID = PelladexConstants.NodeIds.ROOT;
    private static final String PREF_DEFAULT_APP_ICON =
            String.valueOf(PelladexConstants.AppIcons.DEFAULT);
    private static final boolean PREF_DEFAULT_FINGERPRINT_UNLOCK = false;

    private PelladexApplication mApplication;
    private SharedPreferences mPreferences;

    public PelladexSettings(PelladexApplication application) {
        mApplication = application;
        // Using the default preferences file means every key here shares one file, while
        // PelladexStates uses a separate file.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        // Android holds registered listeners only weakly, so callbacks keep arriving only while
        // this object is strongly referenced somewhere else.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    // Server name
    public String getServerName() {
        String serverName = mPreferences.getString(PREF_KEY_SERVER_NAME, null);
        // Only a missing key falls back to the resource; an empty string that is stored is
        // returned as it is.
        if(serverName == null) {
            serverName = mApplication.getString(R.string.pref_server_url);
        }
        return serverName;
    }

    public void setServerName(String serverName) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_SERVER_NAME, serverName);
        editor.apply();
    }

    // Layout Type
    public PelladexConstants.LayoutType getLayoutType() {
        int layoutTypeValue = mPreferences.getInt(PREF_KEY_LAYOUT_TYPE, PREF_DEFAULT_LAYOUT_TYPE);
        // Any value other than 0 gives GRID, so a stored 7 shows the grid instead of throwing.
        return layoutTypeValue == 0 ? PelladexConstants.LayoutType.LIST : PelladexConstants.LayoutType.GRID;
    }

    public void setLayoutType(PelladexConstants.LayoutType layoutType) {
        // A null layoutType throws NullPointerException here.
        int layoutTypeValue = layoutType.ordinal();

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_KEY_LAYOUT_TYPE, layoutTypeValue);
        editor.apply();
    }

    // PIN Code
    public String getPinCode() {
        return mPreferences.getString(PREF_KEY_PIN_CODE, PREF_DEFAULT_PIN_CODE);
    }

    public void setPinCode(String pinCode) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(pinCode != null) {
            editor.putString(PREF_KEY_PIN_CODE, pinCode);
        } else {
            // Removing the key, rather than storing something, makes getPinCode return the null
            // default, which means no PIN is set.
            editor.remove(PREF_KEY_PIN_CODE);
        }
        editor.apply();
    }

    // Fingerprint instead of PIN
    public boolean isFingerprintUnlockEnabled() {
        return mPreferences.getBoolean(PREF_KEY_FINGERPRINT_UNLOCK, PREF_DEFAULT_FINGERPRINT_UNLOCK);
    }

    public void setFingerprintUnlockEnabled(boolean enableFingerprintUnlock) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_FINGERPRINT_UNLOCK, enableFingerprintUnlock);
        editor.apply();
    }

    // PIN Code lock timeout
    public int getPinCodeLockTimeout() {
        String lockTimeout = mPreferences.getString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT,
                PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT);
        // A stored value that is not a decimal integer makes this throw NumberFormatException.
        return Integer.parseInt(lockTimeout);
    }

    public void setPinCodeLockTimeout(int lockTimeout) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Stored as a string to match the string default; storing it with putInt would make
        // getString throw ClassCastException.
        editor.putString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT, Integer.toString(lockTimeout));
        editor.apply();
    }

    // Camera upload
    public boolean isCameraUploadEnabled() {
        return mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD, PREF_DEFAULT_CAMERA_UPLOAD);
    }

    public void setCameraUploadEnabled(boolean enableUpload) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Saving this key calls onSharedPreferenceChanged, which starts or stops the camera upload
        // work, so callers need only this setter.
        editor.putBoolean(PREF_KEY_CAMERA_UPLOAD, enableUpload);
        editor.apply();
    }

    // Camera upload items
    public String getCameraUploadItems() {
        return mPreferences.getString(PREF_KEY_CAMERA_UPLOAD_ITEMS, PREF_DEFAULT_CAMERA_UPLOAD_ITEMS);
    }

    public void setCameraUploadItems(String uploadItems) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_CAMERA_UPLOAD_ITEMS, uploadItems);
        editor.apply();
    }

    // Camera upload mobile
    public boolean isCameraUploadMobile() {
        // The contains check sends a never-set key to the boolean resource, so the fallback passed
        // to getBoolean is used only if the key is removed between the two calls.
        return mPreferences.contains(PREF_KEY_CAMERA_UPLOAD_MOBILE) ?
                mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, PREF_DEFAULT_CAMERA_UPLOAD) :
                mApplication.getResources().getBoolean(R.bool.pref_camera_upload_mobile);
    }

    public void setCameraUploadMobile(boolean mobileUpload) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, mobileUpload);
        editor.apply();
    }

    // Camera upload folder id
    public long getCameraUploadFolderId() {
        // With no stored value this returns NodeIds.ROOT, which is 0.
        return mPreferences.getLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID,
                PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID);
    }

    public void setCameraUploadFolderId(long nodeId) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, nodeId);
        editor.apply();
    }

    // App icon
    public int getAppIcon() {
        String appIcon = mPreferences.getString(PREF_KEY_APP_ICON, PREF_DEFAULT_APP_ICON);
        // Same string storage as the lock timeout. Values correspond to PelladexConstants.AppIcons.
        return Integer.parseInt(appIcon);
    }

    public void setAppIcon(int appIcon) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_APP_ICON, Integer.toString(appIcon));
        editor.apply();
    }

    // Thumbnail download mobile
    public boolean isThumbnailDownloadMobile() {
        // This follows the same contains-then-resource pattern as isCameraUploadMobile, so the
        // resource decides until the user chooses a value.
        return mPreferences.contains(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE) ?
                mPreferences.getBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, false) :
                mApplication.getResources().getBoolean(R.bool.pref_thumbnail_download_mobile);
    }

    public void setThumbnailDownloadMobile(boolean loadThumbnailsMobile) {
        // Store the user's choice in preferences
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, loadThumbnailsMobile);
        editor.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here, such as the PIN or layout keys, cause no action.
        switch (key) {
            case PREF_KEY_SERVER_NAME:
                // The server name feeds the HTTP client, so it is rebuilt to send later requests
                // to the new server.
                mApplication.reinitRetrofit();
                break;
            case PREF_KEY_CAMERA_UPLOAD:
                // Reading through the getter gets the same value as sharedPreferences, because
                // both refer to the default file.
                handleChangeCameraUpload(isCameraUploadEnabled());
                break;
            case PREF_KEY_CAMERA_UPLOAD_MOBILE:
                // If the key was removed, false is passed on to the service.
                handleChangeCameraUploadMobile(sharedPreferences.getBoolean(key, false));
                break;
            case PREF_KEY_CAMERA_UPLOAD_FOLDER_ID:
                handleChangeCameraFolderId(sharedPreferences.getLong(key, PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID));
                break;
            case PREF_KEY_APP_ICON:
                String appIcon = sharedPreferences.getString(key, PREF_DEFAULT_APP_ICON);
                // The new value comes as a decimal string, for example "3", and is parsed to 3
                // before the icon changes.
                handleChangeAppIcon(Integer.parseInt(appIcon));
                break;
        }
    }

    // Handle changed preferences
    private void handleChangeCameraUpload(boolean enabled) {
        // If running Android 7.0 or higher start/cancel observer job service in conjunction with
        // start/cancel of camera upload service as well. Otherwise start only camera upload service.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (enabled) {
                CameraObserver.schedule(mApplication);
            } else {
                CameraObserver.cancel(mApplication);
            }
        }

        // Start/cancel camera upload service
        Intent cameraServiceIntent = new Intent(mApplication, CameraUploadService.class);
        if (enabled) {
            cameraServiceIntent.setAction(CameraUploadService.ACTION_START);
        } else {
            cameraServiceIntent.setAction(CameraUploadService.ACTION_CANCEL);
        }
        // The service is started in both cases; the action tells it whether to begin or cancel the
        // upload.
        mApplication.startService(cameraServiceIntent);
    }

    private void handleChangeCameraUploadMobile(boolean enabled) {
        Intent cameraServiceIntent = new Intent(mApplication, CameraUploadService.class);
        cameraServiceIntent.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_MOBILE);
        // EXTRA_CONFIG_NEW_VALUE holds a boolean for this action and a long for the folder action,
        // so the receiver must choose the type by action.
        cameraServiceIntent.putExtra(CameraUploadService.EXTRA_CONFIG_NEW_VALUE, enabled);
        mApplication.startService(cameraServiceIntent);
    }

    private void handleChangeCameraFolderId(long nodeId) {
        Intent cameraServiceIntent = new Intent(mApplication, CameraUploadService.class);
        cameraServiceIntent.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_FOLDER);
        // The folder id goes in as a long extra under the same key that the mobile-upload action
        // uses for a boolean.
        cameraServiceIntent.putExtra(CameraUploadService.EXTRA_CONFIG_NEW_VALUE, nodeId);
        mApplication.startService(cameraServiceIntent);
    }

    private void handleChangeAppIcon(int appIcon) {
        // The int is one of the PelladexConstants.AppIcons codes, passed through as stored.
        mApplication.changeAppIcon(appIcon);
    }
}
