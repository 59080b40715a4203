/*
 * Builds the settings screen from R.xml.preferences, removes the app lock and camera upload
 * categories according to boolean arguments, and routes clicks and switch changes to
 * SettingsActivity. The activity in turn updates entries through the public update and enable
 * methods, each of which ignores keys that were removed. A listener on the shared preferences,
 * registered in onCreate and removed in onDestroy, keeps every switch equal to its stored boolean.
 */
package com.pelladex.client.activity.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.util.Log;

import com.pelladex.client.BuildConfig;
import com.pelladex.client.PelladexSettings;
import com.pelladex.client.R;

/**
 * Shows the settings entries and passes each click to the methods of {@link SettingsActivity}.
 * The switches of camera upload and of the mobile data options store nothing on a click: the
 * activity writes the setting, and the switch follows the stored value.
 */
public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = SettingsFragment.class.getSimpleName();

    /**
     * Argument keys. A missing key reads as false, so the creator must set each flag to keep the
     * matching entries.
     */
    public static final String ARG_APP_LOCK_ENABLED = "app_lock_enabled";
    public static final String ARG_FINGERPRINT_HARDWARE_AVAILABLE = "fingerprint_hardware_available";
    public static final String ARG_CAMERA_UPLOAD_ENABLED = "camera_upload_enabled";

    /**
     * Keys whose click starts an action in SettingsActivity; every key here needs a matching case
     * in onPreferenceClick.
     */
    private static final String[] CLICK_KEYS = {
            PelladexSettings.PREF_KEY_PIN_CODE,
            PelladexSettings.PREF_KEY_PIN_CODE_CHANGE,
            PelladexSettings.PREF_KEY_PIN_CODE_LOCK_TIMEOUT,
            PelladexSettings.PREF_KEY_CAMERA_UPLOAD_ITEMS,
            PelladexSettings.PREF_KEY_CAMERA_UPLOAD_FOLDER_ID,
            PelladexSettings.PREF_KEY_APP_ICON,
            PelladexSettings.PREF_KEY_DOWNLOAD_CACHE_CLEAR,
            PelladexSettings.PREF_KEY_OPEN_IMPRINT_URL,
            PelladexSettings.PREF_KEY_OPEN_PRIVACY_URL,
            PelladexSettings.PREF_KEY_SHOW_SOFTWARE_LICENSES};

    /**
     * Keys of switches whose change goes to the activity instead of being stored; every key here
     * needs a matching case in onPreferenceChange.
     */
    private static final String[] CHANGE_KEYS = {
            PelladexSettings.PREF_KEY_CAMERA_UPLOAD,
            PelladexSettings.PREF_KEY_CAMERA_UPLOAD_MOBILE,
            PelladexSettings.PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE};

    // --- Lifecycle ---

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // getArguments must not be null, because the flags are read from it without a check.
        Bundle args = getArguments();
        PreferenceScreen screen = getPreferenceScreen();
        // With the app lock off, the whole account category goes, fingerprint entry included, so
        // the fingerprint check runs only when the category stays. Example: app lock true and
        // fingerprint false removes only the fingerprint entry.
        if (!args.getBoolean(ARG_APP_LOCK_ENABLED)) {
            Log.d(LOG_TAG, "App lock disabled. Removing its entries.");
            removePreference(screen, PelladexSettings.PREF_CAT_KEY_ACCOUNT);
        } else if (!args.getBoolean(ARG_FINGERPRINT_HARDWARE_AVAILABLE)) {
            Log.d(LOG_TAG, "No fingerprint hardware. Removing fingerprint entry.");
            removePreference((PreferenceGroup) findPreference(PelladexSettings.PREF_CAT_KEY_ACCOUNT),
                    PelladexSettings.PREF_KEY_FINGERPRINT_UNLOCK);
        }
        if (!args.getBoolean(ARG_CAMERA_UPLOAD_ENABLED)) {
            Log.d(LOG_TAG, "Camera upload disabled. Removing its entries.");
            removePreference(screen, PelladexSettings.PREF_CAT_KEY_CAMERA_UPLOAD);
        }

        // Entries of removed categories are no longer found, hence the null checks in both loops.
        for (String key : CLICK_KEYS) {
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }
        for (String key : CHANGE_KEYS) {
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setOnPreferenceChangeListener(this);
            }
        }

        // Shows the build's version name as the summary of the version entry.
        updatePreferenceSummary(PelladexSettings.PREF_KEY_VERSION, BuildConfig.VERSION_NAME);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the preferences stop calling this fragment
        // once it is destroyed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    // --- Preference updates (a missing key is ignored) ---

    public void updatePreferenceTitle(String key, String title) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setTitle(title);
        }
    }

    public void enablePreference(String key, boolean enabled) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    public void updatePreferenceSummary(String key, String summary) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setSummary(summary);
        }
    }

    public void updatePreference(String key, boolean checked) {
        Preference preference = findPreference(key);
        // The instanceof test also rejects null, so a removed key or one that is not a two-state
        // entry is ignored.
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked(checked);
        }
    }

    // --- Listeners ---

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The host must be a SettingsActivity, or this cast throws ClassCastException.
        SettingsActivity activity = (SettingsActivity) getActivity();

        Log.d(LOG_TAG, "Clicked " + preference.getKey() + ".");

        switch (preference.getKey()) {
            case PelladexSettings.PREF_KEY_PIN_CODE:
                activity.onPinCodeActivateDeactivate();
                break;
            case PelladexSettings.PREF_KEY_PIN_CODE_CHANGE:
                activity.onPinCodeChange();
                break;
            case PelladexSettings.PREF_KEY_PIN_CODE_LOCK_TIMEOUT:
                activity.onSelectPinCodeLockTimeout();
                break;
            case PelladexSettings.PREF_KEY_CAMERA_UPLOAD_ITEMS:
                activity.onSelectCameraUploadItems();
                break;
            case PelladexSettings.PREF_KEY_CAMERA_UPLOAD_FOLDER_ID:
                activity.onSelectCameraUploadFolder();
                break;
            case PelladexSettings.PREF_KEY_APP_ICON:
                activity.onSelectAppIcon();
                break;
            case PelladexSettings.PREF_KEY_DOWNLOAD_CACHE_CLEAR:
                activity.onClearDownloadCache();
                break;
            case PelladexSettings.PREF_KEY_OPEN_IMPRINT_URL:
                activity.onOpenImprintUrl();
                break;
            case PelladexSettings.PREF_KEY_OPEN_PRIVACY_URL:
                activity.onOpenPrivacyUrl();
                break;
            case PelladexSettings.PREF_KEY_SHOW_SOFTWARE_LICENSES:
                activity.onShowSoftwareLicenses();
                break;
            default:
                // Returning false for a key not listed here leaves the click to the preference's
                // default handling.
                return false;
        }

        return true;
    }

    /**
     * Returns false: the switch stores nothing itself. The activity writes the setting (maybe
     * after a dialog), and onSharedPreferenceChanged sets the switch to the stored value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsActivity activity = (SettingsActivity) getActivity();
        // The value is cast to Boolean, so only two-state preferences may be listed in
        // CHANGE_KEYS.
        boolean isEnabled = (Boolean) newValue;

        Log.d(LOG_TAG, "Changed " + preference.getKey() + " to " + isEnabled + ".");

        switch (preference.getKey()) {
            case PelladexSettings.PREF_KEY_CAMERA_UPLOAD:
                activity.onCameraUploadEnabled(isEnabled);
                break;
            case PelladexSettings.PREF_KEY_CAMERA_UPLOAD_MOBILE:
                activity.onCameraUploadMobileEnabled(isEnabled);
                break;
            case PelladexSettings.PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE:
                activity.onThumbnailDownloadMobileEnabled(isEnabled);
                break;
            default:
        }

        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key is skipped and only two-state entries are synced; a removed value reads as
        // false and unchecks the switch. Example: when the activity stores true for camera upload,
        // this sets that switch checked.
        if (key != null && findPreference(key) instanceof TwoStatePreference) {
            updatePreference(key, sharedPreferences.getBoolean(key, false));
        }
    }

    // --- Helpers ---

    private void removePreference(PreferenceGroup group, String key) {
        // The preference is looked up in the whole screen but removed from the given group, so the
        // key must be a direct child of that group. A null group or a missing key does nothing.
        Preference preference = findPreference(key);
        if (group != null && preference != null) {
            group.removePreference(preference);
        }
    }

}
