/*
 * Tests each entry of the Settings screen reached from the main screen's drawer. Each test logs in
 * as alice, opens the directory screen and takes the drawer's Settings item. It builds
 * SettingsActivity from the intent that item started. Entries are tapped through the preference
 * list and dialogs are found by fragment tag. Screens that Settings starts are built by hand from
 * their intents, and their results are fed back to Settings. After every step mSystem.run() lets
 * queued work finish, and the test then asserts both the stored settings and the titles, summaries
 * and enabled states shown.
 */
package com.pelladex.client;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelladex.client.activity.applock.AppLockActivity;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.activity.directory.PickerActivity;
import com.pelladex.client.activity.setting.LicenseActivity;
import com.pelladex.client.activity.setting.SettingsActivity;
import com.pelladex.client.activity.setting.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static com.pelladex.client.PelladexSettings.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the drawer's Settings and its entries. */
public class SettingsTest extends ServerTestCase {

    /**
     * Kept so Settings can be paused, stopped, restarted and resumed around child screens, or
     * rebuilt.
     */
    private ActivityController<SettingsActivity> mController;
    private SettingsActivity mActivity;
    /**
     * The intent of the last child screen started; backToSettings needs it to return that screen's
     * result to Settings.
     */
    private Intent mChildIntent;

    @Test
    public void pinLockOnTimeoutChangeOff() {
        openSettings();
        // With no PIN set, the entry offers activation and the change entry is disabled.
        assertEquals(mActivity.getString(R.string.pref_title_pin_code_activate), pref(PREF_KEY_PIN_CODE).getTitle());
        assertFalse(pref(PREF_KEY_PIN_CODE_CHANGE).isEnabled());

        // On: two different entries are refused first.
        clickPref(PREF_KEY_PIN_CODE);
        AppLockActivity lock = startedFromSettings(AppLockActivity.class);
        assertEquals(AppLockActivity.ACTION_ACTIVATE_PIN, lock.getIntent().getAction());
        // Two different PINs leave the lock screen open with the compare error on the PIN field.
        enter(lock, "1234", "5678");
        assertEquals(lock.getString(R.string.app_lock_error_compare_pins), error(lock, R.id.view_pin).toString());
        assertFalse(lock.isFinishing());
        enter(lock, "1234", "1234");
        backToSettings(lock);
        assertEquals("1234", mApplication.getSettings().getPinCode());
        assertEquals(mActivity.getString(R.string.pref_title_pin_code_deactivate), pref(PREF_KEY_PIN_CODE).getTitle());
        assertTrue(pref(PREF_KEY_PIN_CODE_CHANGE).isEnabled());

        // Lock timeout.
        clickPref(PREF_KEY_PIN_CODE_LOCK_TIMEOUT);
        // The radio value "60" is stored as 60 and shown as "After 1 minute".
        choose("pin_code_lock_timeout_fragment", "60");
        assertEquals(60, mApplication.getSettings().getPinCodeLockTimeout());
        assertEquals("After 1 minute", pref(PREF_KEY_PIN_CODE_LOCK_TIMEOUT).getSummary());

        // Change: the current PIN, then the new one twice.
        clickPref(PREF_KEY_PIN_CODE_CHANGE);
        lock = startedFromSettings(AppLockActivity.class);
        // One submit per PIN: the current one, then the new one twice.
        enter(lock, "1234", "4321", "4321");
        backToSettings(lock);
        assertEquals("4321", mApplication.getSettings().getPinCode());

        // Off.
        clickPref(PREF_KEY_PIN_CODE);
        lock = startedFromSettings(AppLockActivity.class);
        assertEquals(AppLockActivity.ACTION_DEACTIVATE_PIN, lock.getIntent().getAction());
        // Turning the lock off takes one entry of the current PIN.
        enter(lock, "4321");
        backToSettings(lock);
        assertNull(mApplication.getSettings().getPinCode());
        assertEquals(mActivity.getString(R.string.pref_title_pin_code_activate), pref(PREF_KEY_PIN_CODE).getTitle());
        assertFalse(pref(PREF_KEY_PIN_CODE_CHANGE).isEnabled());
        // With the PIN cleared, the timeout entry is disabled along with the change entry.
        assertFalse(pref(PREF_KEY_PIN_CODE_LOCK_TIMEOUT).isEnabled());
    }

    @Test
    public void fingerprintEntryOnlyWithHardware() {
        openSettings();
        // Without fingerprint hardware the entry is not in the list at all.
        assertNull(pref(PREF_KEY_FINGERPRINT_UNLOCK));

        // The feature flag, detected hardware, enrolled fingerprints and a set PIN are all
        // arranged before the screen is built again.
        shadowOf(mApplication.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(mApplication.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        mApplication.getSettings().setPinCode("1234");
        // The old Settings is torn down and a new one is set up, so the entries are built again
        // under the new conditions.
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mActivity = mController.get();
        mSystem.run();
        assertTrue(pref(PREF_KEY_FINGERPRINT_UNLOCK).isEnabled());
    }

    @Test
    public void cameraUploadOnWithFolderPicked() {
        // Storage read permission is granted beforehand, and the test expects the folder picker to
        // start directly.
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openSettings();

        clickPref(PREF_KEY_CAMERA_UPLOAD);
        PickerActivity picker = startedFromSettings(PickerActivity.class);
        ListView list = picker.findViewById(R.id.list);
        // The picker's list fills from the server, so the test waits until the "Team" row appears.
        waitFor(() -> position(list, "Team") >= 0);
        int team = position(list, "Team");
        list.performItemClick(null, team, list.getAdapter().getItemId(team));
        mSystem.run();
        // The floating button confirms the folder now open, /Team.
        click(picker, R.id.fab);
        backToSettings(picker);

        // The stored folder id must be the server's id for /Team, and the summary shows its path.
        assertEquals(mServer.findNode("/Team").id, mApplication.getSettings().getCameraUploadFolderId());
        assertTrue(mApplication.getSettings().isCameraUploadEnabled());
        assertTrue(((TwoStatePreference) pref(PREF_KEY_CAMERA_UPLOAD)).isChecked());
        assertEquals("/Team", pref(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID).getSummary());
        // Existing camera items: uploading them too resets the last uploaded id.
        press(dialog("camera_upload_existing_fragment"), AlertDialog.BUTTON_POSITIVE);
        mSystem.run();
        assertEquals(0, mApplication.getStates().getLastCameraUploadId());
    }

    @Test
    public void thumbnailsOnMobileData() {
        openSettings();
        TwoStatePreference thumbnails = (TwoStatePreference) pref(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE);
        // Thumbnail download on mobile data starts on.
        assertTrue(thumbnails.isChecked());

        // Off at once; on only once confirmed.
        clickPref(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE);
        assertFalse(mApplication.getSettings().isThumbnailDownloadMobile());
        assertFalse(thumbnails.isChecked());
        clickPref(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE);
        // Cancelling the confirmation leaves the setting off.
        press(dialog("thumbnail_download_mobile_fragment"), AlertDialog.BUTTON_NEGATIVE);
        mSystem.run();
        assertFalse(mApplication.getSettings().isThumbnailDownloadMobile());
        clickPref(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE);
        press(dialog("thumbnail_download_mobile_fragment"), AlertDialog.BUTTON_POSITIVE);
        mSystem.run();
        assertTrue(mApplication.getSettings().isThumbnailDownloadMobile());
        assertTrue(thumbnails.isChecked());
    }

    @Test
    public void appIconSwitchesLauncherAlias() {
        openSettings();
        clickPref(PREF_KEY_APP_ICON);
        // Value "2" selects the red icon.
        choose("app_icon_fragment", "2");

        assertEquals("Red", pref(PREF_KEY_APP_ICON).getSummary());
        // Only the chosen launcher alias is enabled; the other two are disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("StartActivityDefault"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("StartActivityRed"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("StartActivityWhite"));
    }

    @Test
    public void infoLinksAndLicences() {
        openSettings();
        // The server entry shows the URL set in ServerTestCase.
        assertEquals(mServer.getUrl(), pref(PREF_KEY_SERVER_INFO).getSummary());
        assertEquals(BuildConfig.VERSION_NAME, pref(PREF_KEY_VERSION).getSummary());

        clickPref(PREF_KEY_OPEN_IMPRINT_URL);
        // Each tap on a link entry starts a view intent for the URL from the string resources.
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(mActivity.getString(R.string.pref_imprint_url), browser.getDataString());
        clickPref(PREF_KEY_OPEN_PRIVACY_URL);
        assertEquals(mActivity.getString(R.string.pref_privacy_url), shadowOf(mActivity).getNextStartedActivity().getDataString());

        clickPref(PREF_KEY_SHOW_SOFTWARE_LICENSES);
        LicenseActivity licences = startedFromSettings(LicenseActivity.class);
        // The licence screen's views are searched for the licence name.
        assertTrue(shows(licences.getWindow().getDecorView(), "Apache License 2.0"));
    }

    // --- Helpers

    /** Logs in, opens the main screen and chooses the drawer's Settings. */
    private void openSettings() {
        // These credentials match a user in the server's data file.
        login("alice", "Alice-Secret-1");
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        mSystem.run();
        NavigationView nav = directory.findViewById(R.id.container_drawer_nav);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent intent;
        // The drawer may start other screens first, so started intents are skipped until the
        // Settings one; if none comes, the next call returns null and the loop throws.
        do {
            intent = shadowOf(directory).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(SettingsActivity.class.getName()));
        // Settings is built from the very intent the drawer sent.
        mController = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        mActivity = mController.get();
        mSystem.run();
    }

    private Preference pref(String key) {
        return settingsFragment().findPreference(key);
    }

    private SettingsFragment settingsFragment() {
        // The preference fragment sits in the framework fragment manager, while the dialogs use
        // the support one.
        return (SettingsFragment) mActivity.getFragmentManager().findFragmentByTag("settings_fragment");
    }

    /** Taps the entry in the settings list. */
    private void clickPref(String key) {
        // The preference fragment's list; only entries currently in its adapter can be found, so a
        // hidden or absent key fails.
        ListView list = settingsFragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not preferences or have another key are skipped.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                mSystem.run();
                return;
            }
        }
        fail("No entry " + key);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Chooses the value in a shown radio group dialog. */
    private void choose(String tag, String value) {
        // Each radio button's view tag holds its value; every button whose tag matches is clicked.
        RadioGroup group = dialog(tag).getDialog().findViewById(R.id.container_radio_buttons);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (value.equals(group.getChildAt(i).getTag())) {
                group.getChildAt(i).performClick();
            }
        }
        mSystem.run();
    }

    /** Settings goes behind the screen it started, which is then built. */
    private <T extends Activity> T startedFromSettings(Class<T> cls) {
        // Takes the next started intent and checks it targets the expected screen.
        mChildIntent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(cls.getName(), mChildIntent.getComponent().getClassName());
        // Settings is paused and stopped, as it would be while the child covers it.
        mController.pause().stop();
        T child = Robolectric.buildActivity(cls, mChildIntent).setup().get();
        mSystem.run();
        return child;
    }

    /** The started screen finishes and settings comes back with its result. */
    private void backToSettings(Activity child) {
        assertTrue(child.isFinishing());
        // Delivers the child's result code and data to Settings, standing in for the system's
        // result delivery.
        shadowOf(mActivity).receiveResult(mChildIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Settings then comes back to the front through restart and resume.
        mController.restart().resume();
        mSystem.run();
    }

    private static void enter(AppLockActivity lock, String... pins) {
        for (String pin : pins) {
            // Each PIN is typed into the field and submitted with its own button tap.
            type(lock, R.id.view_pin, pin);
            click(lock, R.id.button);
        }
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The picker's adapter rows are cursor rows whose column 2 is matched against the
            // name; the method returns -1 when no row matches, which the wait in the camera test
            // relies on.
            if (name.equals(((Cursor) list.getAdapter().getItem(i)).getString(2))) {
                return i;
            }
        }
        return -1;
    }

    private int aliasState(String alias) {
        // Launcher aliases are components named under the "com.pelladex.client." prefix.
        return mApplication.getPackageManager().getComponentEnabledSetting(
                new ComponentName(mApplication, "com.pelladex.client." + alias));
    }

    /**
     * Walks the view tree depth-first and stops at the first TextView whose text contains the
     * given text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
