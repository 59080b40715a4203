package com.pelladex.client.data;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.service.Notifier;
import com.pelladex.rest.PelladexResponseCode;

/**
 * Tells the user how an upload from another app (DocumentsProviderService) ended.
 */
public class DocumentsProviderNotifier {

    private final Context mContext;

    public DocumentsProviderNotifier(Context context) {
        mContext = context;
    }

    public void showUploadSuccess(String fileName) {
        String text = String.format(mContext.getString(R.string.notify_upload_text_complete_1), fileName);
        showNotification(text, null);
    }

    public void showUploadError(String fileName, PelladexResponseCode code) {
        String text = String.format(mContext.getString(R.string.notify_upload_text_failed), fileName);
        showNotification(text, mContext.getString(code.getTextResId()));
    }

    private void showNotification(String text, String subText) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, Notifier.CHANNEL_ID_FILE_UPLOADS)
                .setContentTitle(mContext.getString(R.string.notify_upload_title))
                .setContentText(text)
                .setSubText(subText)
                .setSmallIcon(R.drawable.ic_upload_white_24dp);

        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(PelladexConstants.NotificationIds.DOCUMENT_PROVIDER_NOTIFIER, builder.build());
    }

}
