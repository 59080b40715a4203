package com.pelladex.client.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.os.Build;

public abstract class Notifier extends BroadcastReceiver {

    /**
     * Shared channel IDs. Subclasses and callers must use exactly these strings.
     */
    public static final String CHANNEL_ID_FILE_UPLOADS = "file_uploads";
    public static final String CHANNEL_ID_CAMERA_UPLOADS = "camera_uploads";

    /**
     * For the notifications' pending intents, which send their intents unchanged. From S on, a
     * pending intent must say whether it is mutable; the flag exists from M on.
     */
    public static final int PENDING_INTENT_IMMUTABLE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

}
