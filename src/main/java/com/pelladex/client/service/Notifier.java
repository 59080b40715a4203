package com.pelladex.client.service;

import android.content.BroadcastReceiver;

public abstract class Notifier extends BroadcastReceiver {

    /**
     * Shared channel IDs. Subclasses and callers must use exactly these strings.
     */
    public static final String CHANNEL_ID_FILE_UPLOADS = "file_uploads";
    public static final String CHANNEL_ID_CAMERA_UPLOADS = "camera_uploads";

}
