/*
 * Logs the current user out. onPreExecute runs before the background step: it saves the current
 * auth token, sends a cancel action to each of the sync, thumbnail, download, upload and camera
 * upload services, wipes the stored session data, asks CacheService to delete all cached files and
 * signals a documents-provider root change. doInBackground then sends the logout request with the
 * saved token and only logs the outcome. The token has to be read first, because clearDatabase
 * removes the token data.
 */
package com.pelladex.client.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.DocumentsProviderHelper;
import com.pelladex.client.service.download.CacheService;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.service.node.NodeSyncService;
import com.pelladex.client.service.upload.CameraUploadService;
import com.pelladex.client.service.upload.UploadService;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LogoutTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = LogoutTask.class.getSimpleName();

    private final PelladexApplication mApplication;
    private final PelladexService mService;
    private String mOldAuthToken;

    public LogoutTask(PelladexApplication application) {
        mApplication = application;
        mService = mApplication.getPelladexService();
    }

    @Override
    protected void onPreExecute() {
        // This must come before clearDatabase, which removes the token data; after that the token
        // that doInBackground sends to the server could no longer be read.
        mOldAuthToken = mApplication.getCurrentAuthToken();

        stopServices();
        clearDatabase();
        removeFiles();

        // Sent after the data and cached files have been dropped, so the change is signalled once
        // local cleanup has been requested.
        DocumentsProviderHelper.notifyRootChange(mApplication);
    }

    /**
     * Each service is started with its ACTION_CANCEL intent instead of being stopped directly, so
     * the service's own handling of that action does the cancelling.
     */
    private void stopServices() {
        // stop node sync
        Intent stopServiceIntent = new Intent(mApplication, NodeSyncService.class);
        stopServiceIntent.setAction(NodeSyncService.ACTION_CANCEL);
        mApplication.startService(stopServiceIntent);

        // stop thumbnail service
        stopServiceIntent = new Intent(mApplication, ThumbnailService.class);
        stopServiceIntent.setAction(ThumbnailService.ACTION_CANCEL);
        mApplication.startService(stopServiceIntent);

        // stop download service
        stopServiceIntent = new Intent(mApplication, DownloadService.class);
        stopServiceIntent.setAction(DownloadService.ACTION_CANCEL);
        mApplication.startService(stopServiceIntent);

        // stop upload service
        stopServiceIntent = new Intent(mApplication, UploadService.class);
        stopServiceIntent.setAction(UploadService.ACTION_CANCEL);
        mApplication.startService(stopServiceIntent);

        // stop camera upload service
        stopServiceIntent = new Intent(mApplication, CameraUploadService.class);
        stopServiceIntent.setAction(CameraUploadService.ACTION_CANCEL);
        mApplication.startService(stopServiceIntent);
    }

    /**
     * Runs inside onPreExecute, so the local session state is gone before the network request
     * starts.
     */
    private void clearDatabase() {
        mApplication.removeTokenData();
        mApplication.removeAuthData();
        mApplication.removeEncryptionPassword();
        mApplication.removeNodeData();
        mApplication.removeUserData();
        mApplication.resetStates();
    }

    /**
     * Deletion is handed to CacheService as an intent, so it completes on the service side, not
     * inside this method.
     */
    private void removeFiles() {
        // delete cache
        Intent intent = new Intent(mApplication, CacheService.class);
        intent.setAction(CacheService.ACTION_DELETE_ALL);
        mApplication.startService(intent);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Uses the token captured in onPreExecute, because the application's stored token has
        // already been removed.
        Call<Void> logout = mService.logout(mOldAuthToken);

        Response<Void> response;

        try {
            // execute request
            response = HttpUtils.executeHttpRequest(LOG_TAG, logout);
        } catch (InterruptedException e) {
            // An interrupt or an IO failure ends the task quietly. Local data is already cleared
            // either way, so the device stays logged out even if the server never received the
            // request.
            Log.d(LOG_TAG, "Logout was canceled.");
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Logout failed: Communication Error!");
            return null;
        }

        // A non-successful status is only logged with its code; nothing retries the request.
        if (response.isSuccessful()) {
            Log.i(LOG_TAG, "Logout Success.");
        } else {
            Log.i(LOG_TAG, "Logout failed: Service Error " + response.code() + "!");
        }

        // The result type is Void and onPostExecute is not overridden, so nothing uses this return
        // value.
        return null;
    }
}
