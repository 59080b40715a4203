/*
 * Turns upload broadcasts into a single system notification that is replaced on each event. The
 * constructor registers the receiver on the application for five upload events, limited to senders
 * holding the event permission. onReceive reads the extras and picks a notify method for each
 * action, and each method builds a notification through buildNotification and posts it under one
 * fixed id. Start and finish are shown only for the first and last file of a batch and progress
 * for every event. Only progress notifications carry a cancel action, which sends the batch id
 * back to UploadService.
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

public class UploadNotifier extends Notifier
{
    private static final String LOG_TAG = UploadNotifier.class.getSimpleName();



    /* Members */

    private PelladexApplication mApplication;



    /* Constructor */

    public UploadNotifier(PelladexApplication application)
    {
        // Registration happens in the constructor, so events arrive as soon as the notifier
        // exists.
        mApplication = application;
        init();
    }

    private void init()
    {
        // Init broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(UploadService.EVENT_STARTED);
        filter.addAction(UploadService.EVENT_PROGRESS);
        filter.addAction(UploadService.EVENT_FINISHED);
        filter.addAction(UploadService.EVENT_CANCELED);
        filter.addAction(UploadService.EVENT_FAILED);

        // The permission argument means only broadcasters holding that permission can deliver
        // these events, and the null handler makes onReceive run on the main thread.
        mApplication.registerReceiver(this, filter, PelladexConstants.PERMISSION_EVENT, null);
    }



    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Extract values
        String fileName = intent.getStringExtra(UploadService.EXTRA_FILE_NAME);

        int uploadId = intent.getIntExtra(UploadService.EXTRA_UPLOAD_ID, 0);
        int uploadBatchId = intent.getIntExtra(UploadService.EXTRA_UPLOAD_BATCH_ID, 0);
        // Number and total both default to 1, so an event without them is treated as a single
        // upload that is both the first and the last.
        int currentUploadNum = intent.getIntExtra(UploadService.EXTRA_UPLOAD_NUMBER, 1);
        int uploadCount = intent.getIntExtra(UploadService.EXTRA_UPLOAD_TOTAL, 1);
        long bytesRead = intent.getLongExtra(UploadService.EXTRA_BYTES_SEND, 0);
        long fileSize = intent.getLongExtra(UploadService.EXTRA_BYTES_TOTAL, 0);

        PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode
                (intent.getIntExtra(UploadService.EXTRA_ERROR_CODE, 0));

        // Chooses between per-file wording and batch wording for the finish and cancel messages.
        boolean isMultiUpload = uploadCount > 1;

        // Handle action
        switch (intent.getAction())
        {
            case UploadService.EVENT_STARTED:
                // Only the first file of a batch posts the start notification; later files go
                // straight to progress updates.
                if (currentUploadNum == 1)
                {
                    notifyStarted(context, fileName);
                }
                break;

            case UploadService.EVENT_PROGRESS:
                notifyProgress(context, uploadBatchId, fileName, bytesRead, fileSize);
                break;

            case UploadService.EVENT_FINISHED:
                // Finish is shown only for the last file, for example file 3 of 3; finishing files
                // 1 and 2 posts nothing, so the progress notification stays up.
                if (currentUploadNum == uploadCount)
                {
                    notifyFinished(context, isMultiUpload, fileName);
                }
                break;

            case UploadService.EVENT_CANCELED:
                notifyCanceled(context, isMultiUpload, fileName);
                break;

            case UploadService.EVENT_FAILED:
                notifyFailed(context, fileName, responseCode);
                break;
        }
    }

    private void notifyStarted(Context context, String fileName)
    {
        // Build notification
        String notifyTitle = context.getString(R.string.notify_upload_title);
        String notifyText = String.format(context.getString(R.string.notify_upload_text_progress),
                fileName);

        // The start notification shows 0 of 100, uses batch id 0 and has no cancel action.
        Notification notification = buildNotification(context, 0, notifyTitle, notifyText, null, 0,
                100, false);

        // Send notification
        updateNotification(context, notification);
    }

    private void notifyProgress(Context context, int uploadBatchId, String fileName, long bytesRead, long fileSize)
    {
        // Build notification
        String notifyTitle = context.getString(R.string.notify_upload_title);
        String notifyText = String.format(context.getString(R.string.notify_upload_text_progress),
                fileName);

        // Multiplying before dividing keeps integer precision: 2,500,000 of 10,000,000 bytes gives
        // 25, and a size of 0 gives 0 instead of a division by zero.
        int progress = fileSize > 0 ? (int) (bytesRead * 100 / fileSize) : 0;

        Notification notification = buildNotification(context, uploadBatchId, notifyTitle, notifyText, null,
                progress, 100, true);

        // Send notification
        updateNotification(context, notification);
    }

    private void notifyFinished(Context context, boolean isMultiUpload, String fileName)
    {
        // Build notification
        String notifyTitle = context.getString(R.string.notify_upload_title);
        String notifyText = isMultiUpload ?
                context.getString(R.string.notify_upload_text_complete_2) :
                String.format(context.getString(R.string.notify_upload_text_complete_1), fileName);

        // A total of 0 removes the progress bar for this final state.
        Notification notification = buildNotification(context, 0, notifyTitle, notifyText, null,
                0, 0, false);

        // Send notification
        updateNotification(context, notification);
    }

    private void notifyCanceled(Context context, boolean isMultiUpload, String fileName)
    {
        // Build notification
        String notifyTitle = context.getString(R.string.notify_upload_title);
        String notifyText = isMultiUpload ?
                context.getString(R.string.notify_upload_text_canceled_2) :
                String.format(context.getString(R.string.notify_upload_text_canceled_1), fileName);

        Notification notification = buildNotification(context, 0, notifyTitle, notifyText, null,
                0, 0,false);

        // Send notification
        updateNotification(context, notification);
    }

    private void notifyFailed(Context context, String fileName, PelladexResponseCode responseCode)
    {
        // Build notification
        String notifyTitle = context.getString(R.string.notify_upload_title);
        String notifyText = String.format(context.getString(R.string.notify_upload_text_failed),
                fileName);

        // The sub text is the localized message for the error code, shown alongside the failure
        // text.
        String subText = context.getString(responseCode.getTextResId());

        Notification notification = buildNotification(context, 0, notifyTitle, notifyText, subText,
                0, 0, false);

        // Send notification
        updateNotification(context, notification);
    }

    private Notification buildNotification(Context context, int uploadBatchId, String title, String text, String
            subText, int currentProgress, int totalProgress, boolean hasAction)
    {
        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_FILE_UPLOADS)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setProgress(totalProgress, currentProgress, false)
                .setSmallIcon(R.drawable.ic_upload_white_24dp);

        if (subText != null)
        {
            builder.setSubText(subText);
        }

        // Only notifyProgress passes true, so only progress notifications get the cancel action.
        if (hasAction)
        {
            int cancelIcon = R.drawable.ic_cancel_black_24dp;
            String cancelTitle = context.getString(R.string.notify_upload_action_cancel);

            // Build cancel upload action pending intent
            Intent cancelIntent = new Intent(context, UploadService.class);
            cancelIntent.setAction(UploadService.ACTION_CANCEL);
            cancelIntent.putExtra(UploadService.EXTRA_UPLOAD_BATCH_ID, uploadBatchId);

            // With a fixed request code and FLAG_UPDATE_CURRENT, each progress update replaces the
            // extras of the same pending intent, so cancel always carries the latest batch id;
            // FLAG_ONE_SHOT lets it fire only once.
            int requestCode = 0;
            int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                    | PENDING_INTENT_IMMUTABLE;
            PendingIntent cancelPendingIntent = PendingIntent.getService(context, requestCode, cancelIntent, flags);
            builder.addAction(cancelIcon, cancelTitle, cancelPendingIntent);
        }

        // Set default priority on versions without notification channels
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Before Android O there are no notification channels, so priority is set on the
            // notification itself; from O on, the channel's importance applies instead.
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        return builder.build();
    }

    private void updateNotification(Context context, Notification notification)
    {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every state uses the same id, so each notification replaces the previous one rather than
        // stacking up.
        notificationManager.notify(PelladexConstants.NotificationIds.UPLOAD_NOTIFIER, notification);
    }
}
