/*
 * Runs the update check off the main thread: doInBackground asks the server for its version
 * through HttpUtils, and onPostExecute passes the yes/no result to the callback on the main
 * thread. Network failures, cancellation and non-2xx responses all return false. So the callback
 * hears only of a needed update, never of an error. The check time is stored only after a
 * successful response.
 */
package com.pelladex.client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.pelladex.client.BuildConfig;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.model.SoftwareVersionData;

import java.io.IOException;

import retrofit2.Response;

/**
 * Asks the server for its version and reports an app update when that version is newer than the
 * app's. A completed check is recorded, so the next one runs a day later.
 */
public class CheckAppUpdateTask extends AsyncTask<Void, Void, Boolean> {

    private static final String LOG_TAG = CheckAppUpdateTask.class.getSimpleName();

    public interface CheckAppUpdateCallback {
        void onAppUpdateNeeded();
    }

    private final PelladexApplication mApplication;

    /**
     * Optional and read only in onPostExecute, so set it before the task finishes or the result is
     * dropped.
     */
    private CheckAppUpdateCallback mCallback;

    public CheckAppUpdateTask(PelladexApplication application) {
        mApplication = application;
    }

    public void setCallback(CheckAppUpdateCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Log.d(LOG_TAG, "Checking for app update.");

        Response<SoftwareVersionData> response;
        try {
            // Cancelling the task with cancel(true) interrupts this thread; HttpUtils then cancels
            // the call and throws InterruptedException.
            response = HttpUtils.executeHttpRequest(LOG_TAG, mApplication.getPelladexService().getVersion());
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "App update check was canceled.");
            return false;
        } catch (IOException e) {
            Log.e(LOG_TAG, "App update check failed: Communication Error!");
            return false;
        }

        if (!response.isSuccessful()) {
            Log.e(LOG_TAG, "App update check failed: Service Error " + response.code() + "!");
            return false;
        }

        // Placed after the success test, so failed checks leave the stored check time unchanged.
        mApplication.getStates().setLastAppUpdateCheckTime(System.currentTimeMillis());

        // Example: server "5.0" and app "5.0.0" compare as 0, so no update is reported.
        return compareVersions(response.body().restApiVersion, BuildConfig.VERSION_NAME) > 0;
    }

    @Override
    protected void onPostExecute(Boolean isUpdateNeeded) {
        // AsyncTask skips onPostExecute for a cancelled task, so a cancelled check never reaches
        // the callback.
        if (isUpdateNeeded && mCallback != null) {
            mCallback.onAppUpdateNeeded();
        }
    }

    /**
     * Compares dotted versions number by number, e.g. "4.10.0" is greater than "4.8.1". Text after
     * the numbers (e.g. "-rc1") is ignored, and a missing number counts as 0.
     */
    private static int compareVersions(String version1, String version2) {
        // Keeps the text before the first character that is neither a digit nor a dot:
        // "4.10.0-rc1" gives {"4", "10", "0"}. A leading letter, as in "v1.2", leaves an empty
        // prefix, so the whole version counts as 0.
        String[] parts1 = version1.split("[^0-9.]", 2)[0].split("\\.");
        String[] parts2 = version2.split("[^0-9.]", 2)[0].split("\\.");

        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // Empty parts, as in "4..1", count as 0 just like missing ones.
            int number1 = (i < parts1.length && !parts1[i].isEmpty()) ? Integer.parseInt(parts1[i]) : 0;
            int number2 = (i < parts2.length && !parts2[i].isEmpty()) ? Integer.parseInt(parts2[i]) : 0;
            if (number1 != number2) {
                return number1 < number2 ? -1 : 1;
            }
        }

        return 0;
    }
}
