/*
 * Turns the broadcast events of CameraUploadService into one status notification and handles the
 * disable button that notification offers. The constructor registers the notifier on the
 * application, so it receives events from then on. onReceive maps each action to a local status
 * and then to one notify method. Each notify method builds through buildNotification and posts
 * under a fixed id, so each event replaces the previous notification, and a cancel removes it. The
 * disable event, sent from the notification's own button, turns camera upload off in the settings.
 */
package com.pelladex.client.service.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.service.Notifier;
import com.pelladex.rest.PelladexResponseCode;

public class CameraUploadNotifier extends Notifier {
    private static final String LOG_TAG = CameraUploadNotifier.class.getSimpleName();

    /**
     * Action of the broadcast sent by the disable button that buildNotification adds; init
     * registers it so the press reaches disableUpload.
     */
    public static final String EVENT_UPLOAD_DISABLE = "com.roedlcloud.rdox.event.CAMERA_UPLOAD_DISABLE";

    private PelladexApplication mApplication;

    public CameraUploadNotifier(PelladexApplication application) {
        mApplication = application;
        init();
    }

    private void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CameraUploadService.EVENT_STARTED);
        filter.addAction(CameraUploadService.EVENT_PROGRESS);
        filter.addAction(CameraUploadService.EVENT_FINISHED);
        filter.addAction(CameraUploadService.EVENT_CANCELED);
        filter.addAction(CameraUploadService.EVENT_FAILED);
        filter.addAction(EVENT_UPLOAD_DISABLE);
        // From Tiramisu on, a receiver registered at runtime must declare whether it is exported;
        // not exported keeps outside apps from sending these events to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mApplication.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mApplication.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final int STATUS_STARTED = 0;
        final int STATUS_PROGRESS = 1;
        final int STATUS_FINISHED = 2;
        final int STATUS_CANCELED = 3;
        final int STATUS_FAILED = 4;
        final int STATUS_DISABLE = 5;
        // For an action outside the filter, status stays -1 and the second switch does nothing.
        int status = -1;

        // All extras are read for every event; a missing name gives null, missing byte counts give
        // 0, and a missing error code passes 0 to getErrorCode.
        String fileName = intent.getStringExtra(CameraUploadService.EXTRA_FILE_NAME);
        long bytesSend = intent.getLongExtra(CameraUploadService.EXTRA_BYTES_SEND, 0);
        long bytesTotal = intent.getLongExtra(CameraUploadService.EXTRA_BYTES_TOTAL, 0);
        PelladexResponseCode fileError = PelladexResponseCode.getErrorCode(intent.getIntExtra(CameraUploadService.EXTRA_ERROR_CODE, 0));

        // map event to status
        switch (intent.getAction()) {
            case CameraUploadService.EVENT_STARTED:
                status = STATUS_STARTED;
                break;
            case CameraUploadService.EVENT_PROGRESS:
                status = STATUS_PROGRESS;
                break;
            case CameraUploadService.EVENT_FINISHED:
                status = STATUS_FINISHED;
                break;
            case CameraUploadService.EVENT_CANCELED:
                status = STATUS_CANCELED;
                break;
            case CameraUploadService.EVENT_FAILED:
                status = STATUS_FAILED;
                break;
            case EVENT_UPLOAD_DISABLE:
                status = STATUS_DISABLE;
                break;
        }

        // notify user
        switch (status) {
            case STATUS_STARTED:
                notifyStarted(context);
                break;
            case STATUS_PROGRESS:
                notifyProgress(context, fileName, bytesSend, bytesTotal);
                break;
            case STATUS_FINISHED:
                notifyFinished(context);
                break;
            case STATUS_CANCELED:
                notifyCanceled(context);
                break;
            case STATUS_FAILED:
                notifyFailed(context, fileName, fileError);
                break;
            case STATUS_DISABLE:
                disableUpload(context);
                break;
        }
    }

    private void notifyStarted(Context context) {
        // set content
        String title = context.getString(R.string.notify_c_upload_title);
        String text = context.getString(R.string.notify_c_upload_text_started);

        // build notification
        Notification notification = buildNotification(context, title, text, null, 0, 100, false);

        // update notification
        updateNotification(context, notification);
    }

    private void notifyProgress(Context context, String filename, long bytesSend, long bytesTotal) {
        // set content
        String title = context.getString(R.string.notify_c_upload_title);
        String text = String.format(context.getString(R.string.notify_c_upload_text_progress), filename);
        int max = 100;
        // The multiply comes before the divide, in long, so 512 of 2048 bytes gives 512 * 100 /
        // 2048 = 25; a total of 0 shows 0 instead of dividing by zero.
        int progress = bytesTotal > 0 ? (int) (bytesSend * 100 / bytesTotal) : 0;
        // Only progress notifications get the disable button.
        boolean cancel = true;

        // build notification
        Notification notification = buildNotification(context, title, text, null, progress, max, cancel);

        // update notification
        updateNotification(context, notification);
    }

    private void notifyFinished(Context context) {
        // set content
        String title = context.getString(R.string.notify_c_upload_title);
        String text = context.getString(R.string.notify_c_upload_text_complete);

        // build notification
        Notification notification = buildNotification(context, title, text, null, 0, 0, false);

        // update notification
        updateNotification(context, notification);
    }

    private void notifyCanceled(Context context) {
        // remove notification
        removeNotification(context);
    }

    private void notifyFailed(Context context, String fileName, PelladexResponseCode fileError) {
        // set content
        String title = context.getString(R.string.notify_c_upload_title);
        // A failure without a file name gets the generic text; otherwise the name is put into the
        // file-specific format.
        String text = (fileName == null) ? context.getString(R.string.notify_c_upload_text_failed) :
                String.format(context.getString(R.string.notify_c_upload_text_failed_file), fileName);
        // This is the only path that passes a subText, and a non-null subText is what makes
        // buildNotification add the retry button.
        String subText = context.getString(fileError.getTextResId());


        // build notification
        Notification notification = buildNotification(context, title, text, subText, 0, 0, false);

        // update notification
        updateNotification(context, notification);
    }

    private void disableUpload(Context context) {
        // The application object must be a PelladexApplication, or this cast throws.
        PelladexApplication application = (PelladexApplication)context.getApplicationContext();

        // disable camera upload
        application.getSettings().setCameraUploadEnabled(false);
    }

    private Notification buildNotification(Context context, String contentTitle, String contentText,
                                           String subText, int progress, int max, boolean cancel) {
        // CHANNEL_ID_CAMERA_UPLOADS and PENDING_INTENT_IMMUTABLE come from Notifier; BigTextStyle
        // lets a long file name in the text expand.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_CAMERA_UPLOADS)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setProgress(max, progress, false)
                .setSmallIcon(R.drawable.ic_photo_white_24dp);

        // Both actions send their intent unchanged, so it is immutable.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                | PENDING_INTENT_IMMUTABLE;

        // FLAG_ONE_SHOT lets each button fire once, and FLAG_UPDATE_CURRENT replaces an existing
        // matching PendingIntent rather than reusing its old one; retry sends ACTION_START to the
        // service again.
        if (subText != null) {
            builder.setSubText(subText);
            builder.addAction(R.drawable.ic_retry_black_24dp, context.getString(R.string.notify_c_upload_action_retry),
                    PendingIntent.getService(context, 0,
                            new Intent(context, CameraUploadService.class).setAction(CameraUploadService.ACTION_START),
                            flags));
        }

        if (cancel) {
            // The package is set so the broadcast reaches this app's own receiver, which is not
            // exported from Tiramisu on.
            builder.addAction(R.drawable.ic_stop_black_24dp, context.getString(R.string.notify_c_upload_action_disable),
                    PendingIntent.getBroadcast(context, 0,
                            new Intent(EVENT_UPLOAD_DISABLE).setPackage(context.getPackageName()),
                            flags));
        }

        // Below Android O there are no channels, so priority alone keeps the notification low;
        // from O the channel's importance applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }

        return builder.build();
    }

    private void updateNotification(Context context, Notification notification) {
        // get service
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // update notification
        manager.notify(PelladexConstants.NotificationIds.CAMERA_UPLOAD_NOTIFIER, notification);
    }

    private void removeNotification(Context context) {
        // get service
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // remove notification
        manager.cancel(PelladexConstants.NotificationIds.CAMERA_UPLOAD_NOTIFIER);
    }
}
