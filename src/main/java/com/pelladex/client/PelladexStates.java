/*
 * Keeps runtime bookkeeping in its own private preferences file, apart from user settings: sync
 * and update-check timestamps, the lock time, upload counters and the last camera upload id.
 * Getters return fixed defaults while a key is absent, and setters write with apply(). getUploadId
 * and getUploadBatchId read a counter, add one and store it, so each call hands out the next
 * number. The listener registered in the constructor watches only the last camera upload id and
 * starts CameraUploadService when that id drops to zero or below.
 */
package com.pelladex.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelladex.client.service.upload.CameraUploadService;

public class PelladexStates implements SharedPreferences.OnSharedPreferenceChangeListener
{

    // Preference state keys
    private static final String STATE_KEY_BRANDING_UPDATE_TIME
                                                    = "state_branding_sync_time";
    private static final String STATE_KEY_LOCK_TIME = "state_lock_time";
    private static final String STATE_KEY_NODE_SYNC_TIME = "state_node_sync_time";
    private static final String STATE_KEY_LAST_UPLOAD_ID = "state_last_upload_id";
    private static final String STATE_KEY_LAST_UPLOAD_BATCH_ID =
                                                    "state_last_upload_batch_id";
    private static final String STATE_KEY_LAST_CAMERA_UPLOAD_ID =
                                                    "state_last_camera_upload_id";
    private static final String STATE_KEY_LAST_APP_UPDATE_CHECK_TIME =
                                                    "state_last_app_update_check_time";

    // Preference default values
    private static final long STATE_DEFAULT_BRANDING_UPDATE_TIME = 0;
    private static final long STATE_DEFAULT_LOCK_TIME = 0;
    private static final long STATE_DEFAULT_NODE_SYNC_TIME = 0;
    private static final int STATE_DEFAULT_LAST_UPLOAD_ID = 0;
    private static final int STATE_DEFAULT_LAST_UPLOAD_BATCH_ID = 0;
    /**
     * The camera id defaults to -1 instead of 0, but handleChangeLastCameraUploadId treats both -1
     * and 0 as a reset.
     */
    private static final int STATE_DEFAULT_LAST_CAMERA_UPLOAD_ID = -1;
    private static final long STATE_DEFAULT_LAST_APP_UPDATE_CHECK_TIME = 0;

    private PelladexApplication mApplication;
    private SharedPreferences mPreferences;

    public PelladexStates(PelladexApplication application)
    {
        mApplication = application;

        // States are kept in a separate preferences file
        mPreferences = mApplication.getSharedPreferences(
                "com.roedlcloud.rdox_states", Context.MODE_PRIVATE);
        // A separate file keeps these keys apart from user settings, so this listener sees only
        // state keys and PelladexSettings never sees them.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    // Branding update time
    public long getBrandingUpdateTime()
    {
        return mPreferences.getLong(STATE_KEY_BRANDING_UPDATE_TIME,
                                    STATE_DEFAULT_BRANDING_UPDATE_TIME);
    }

    public void setBrandingUpdateTime(long brandingUpdateTime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_KEY_BRANDING_UPDATE_TIME, brandingUpdateTime);
        editor.apply();
    }

    // Lock time
    public long getLockTime()
    {
        return mPreferences.getLong(STATE_KEY_LOCK_TIME,
                                    STATE_DEFAULT_LOCK_TIME);
    }

    public void setLockTime(long lockTime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_KEY_LOCK_TIME, lockTime);
        editor.apply();
    }

    // Node sync time
    public long getNodeSyncTime()
    {
        return mPreferences.getLong(STATE_KEY_NODE_SYNC_TIME,
                                    STATE_DEFAULT_NODE_SYNC_TIME);
    }

    public void setNodeSyncTime(long nodeSyncTime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_KEY_NODE_SYNC_TIME, nodeSyncTime);
        editor.apply();
    }

    public void resetNodeSyncTime()
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        // The key is set back to the default of 0 instead of being removed, so getNodeSyncTime
        // returns 0 exactly as it does before the first sync.
        editor.putLong(STATE_KEY_NODE_SYNC_TIME, STATE_DEFAULT_NODE_SYNC_TIME);
        editor.apply();
    }

    // Document upload ID
    public int getUploadId()
    {
        // Get last ID
        int lastUploadId = mPreferences.getInt(STATE_KEY_LAST_UPLOAD_ID,
                                                    STATE_DEFAULT_LAST_UPLOAD_ID);

        // Increment and store as last ID
        lastUploadId = lastUploadId + 1;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(STATE_KEY_LAST_UPLOAD_ID, lastUploadId);
        editor.apply();

        return lastUploadId;
    }

    // Document upload batch id
    public int getUploadBatchId()
    {
        // Get last ID
        int lastUploadBatchId = mPreferences.getInt(STATE_KEY_LAST_UPLOAD_BATCH_ID,
                                                STATE_DEFAULT_LAST_UPLOAD_BATCH_ID);

        // Increment and store as last ID
        lastUploadBatchId = lastUploadBatchId + 1;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(STATE_KEY_LAST_UPLOAD_BATCH_ID, lastUploadBatchId);
        editor.apply();

        return lastUploadBatchId;
    }

    // Last camera upload ID
    public int getLastCameraUploadId()
    {
        // Returns -1 until a camera upload id has been stored.
        return mPreferences.getInt(STATE_KEY_LAST_CAMERA_UPLOAD_ID,
                                                STATE_DEFAULT_LAST_CAMERA_UPLOAD_ID);
    }

    public void setLastCameraUploadId(int lastCameraUploadId)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Storing 0 or less here triggers the listener, which starts CameraUploadService with the
        // upload-id change action.
        editor.putInt(STATE_KEY_LAST_CAMERA_UPLOAD_ID, lastCameraUploadId);
        editor.apply();
    }

    // Last app update check time
    public long getLastAppUpdateCheckTime()
    {
        return mPreferences.getLong(STATE_KEY_LAST_APP_UPDATE_CHECK_TIME,
                STATE_DEFAULT_LAST_APP_UPDATE_CHECK_TIME);
    }

    public void setLastAppUpdateCheckTime(long lastUpdateCheckTime)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(STATE_KEY_LAST_APP_UPDATE_CHECK_TIME, lastUpdateCheckTime);
        editor.apply();
    }

    // Handle changed preferences
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the camera upload id key is handled; changes to all other state keys are ignored.
        switch (key)
        {
            case STATE_KEY_LAST_CAMERA_UPLOAD_ID:
                handleChangeLastCameraUploadId();
                break;
        }
    }

    private void handleChangeLastCameraUploadId()
    {
        int lastCameraUploadId = this.getLastCameraUploadId();
        // If camera upload id has been reset, notify the camera upload service
        if (lastCameraUploadId <= 0)
        {
            Intent iService = new Intent(mApplication, CameraUploadService.class);
            iService.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_ID);
            mApplication.startService(iService);
        }
    }
}
