/*
 * Starts CameraUploadService with ACTION_START when a camera broadcast reports a new picture or
 * video. It does this only on releases below Android N; from N on, CameraObserver's content job
 * starts the upload, so such broadcasts are ignored here.
 */
package com.pelladex.client.service.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class CameraReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = CameraReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (intent != null) {
                String action = intent.getAction();
                Uri uri = intent.getData();
                Log.d(LOG_TAG, "Action: " + action + " Uri:" + uri);

                // Both the legacy camera actions and the android.hardware ones lead to the same
                // start; any other action does nothing.
                switch (action) {
                    case "com.android.camera.NEW_PICTURE":
                    case "com.android.camera.NEW_VIDEO":
                    case "android.hardware.action.NEW_PICTURE":
                    case "android.hardware.action.NEW_VIDEO":
                        startCameraUploadService(context);
                        break;
                }
            }
        }
    }

    private void startCameraUploadService(Context context) {
        Intent intent = new Intent(context, CameraUploadService.class);
        intent.setAction(CameraUploadService.ACTION_START);
        context.startService(intent);
    }
}
