/*
 * Fetches runtime branding for the configured server and reports each outcome to one Callback and,
 * when a task actually runs, as a broadcast. Work arrives in two ways: a started LOAD intent,
 * which acts only when the stored branding update time is older than UPDATE_INTERVAL, or a direct
 * downloadBranding call made through ServiceBinder. Both paths go through
 * downloadBrandingInternally, which skips the download for build-time branding or for the two
 * default servers, cancels a task aimed at another server, and keeps at most one
 * BrandingDownloadTask in mAsyncTask. A result reaches the callback at once; for direct calls made
 * while no callback is set, it waits in mLastBrandingLoadResult until setCallback.
 */
package com.pelladex.client.service.branding;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.BrandingHelper;
import com.pelladex.client.PelladexApplication;
import com.pelladex.instabrand.InstabrandResponseCode;

public class BrandingService extends Service {

    private static final String LOG_TAG = BrandingService.class.getSimpleName();


    public static final String ACTION_LOAD = "com.roedlcloud.rdox.action.LOAD";
    public static final String ACTION_CANCEL = "com.roedlcloud.rdox.action.CANCEL";

    public static final String EVENT_FINISHED = "com.roedlcloud.rdox.event.BRANDING_DOWNLOAD_FINISHED";
    public static final String EVENT_FAILED = "com.roedlcloud.rdox.event.BRANDING_DOWNLOAD_FAILED";

    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";


    /**
     * 15 × 60 × 1000 = 900,000 ms. A LOAD that arrives 10 minutes after the last recorded update
     * does nothing, and one that arrives after 16 minutes downloads.
     */
    private static final long UPDATE_INTERVAL = 15 * 60 * 1000;   // 15 minutes


    /**
     * Receives the outcome of a load. SUCCESS is also reported when the download is skipped for
     * build-time branding or for a default server.
     */
    public interface Callback {

        public void onBrandingLoaded(InstabrandResponseCode error);
    }


    private final IBinder mBinder = new ServiceBinder();

    private PelladexApplication mApplication;
    private BrandingHelper mBrandingHelper;

    /** If <code>true</code> then the last result is kept until a callback is set. */
    private boolean mNotifyCallback = false;

    private String mCurrentServerUrl = "";

    private BrandingDownloadTask mAsyncTask;

    private Callback mCallback;
    private InstabrandResponseCode mLastBrandingLoadResult;


    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (PelladexApplication) getApplication();
        mBrandingHelper = mApplication.getBrandingHelper();
    }

    /**
     * Replays a result that was held back while no callback was set. notifyBrandingLoaded then
     * clears it, so it is delivered only once.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;

        if (mLastBrandingLoadResult != null) {
            notifyBrandingLoaded(mLastBrandingLoadResult);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /* Action */

        String action = intent.getAction();

        if (action == null) {
            return  START_NOT_STICKY;
        }

        switch (action) {
            case ACTION_CANCEL:
                cancelDownloadBranding();
                break;
            case ACTION_LOAD:
                long lastUpdateTime = mApplication.getStates().getBrandingUpdateTime();
                // Both task callbacks write this time. After a failure at time t, the next LOAD
                // therefore retries no earlier than t plus 15 minutes.
                if (lastUpdateTime + UPDATE_INTERVAL < System.currentTimeMillis()) {
                    // Update branding
                    mNotifyCallback = false;
                    // mNotifyCallback was cleared just before, so a background result that finds
                    // no callback is dropped rather than held for setCallback.
                    String serverUrl = mApplication.getSettings().getServerName();

                    downloadBrandingInternally(serverUrl);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        return START_NOT_STICKY;
    }


    /* PUBLIC METHODS */

    public void downloadBranding(String serverUrl) {
        // Direct requests set the flag, so their result is kept for a callback that registers
        // later.
        mNotifyCallback = true;

        downloadBrandingInternally(serverUrl);
    }

    /**
     * Clearing the field lets the next request start a new task instead of returning at the
     * already-running check.
     */
    public void cancelDownloadBranding() {
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }

        mAsyncTask = null;
    }


    /* PRIVATE METHODS */

    private void downloadBrandingInternally(String serverUrl) {
        // Build-time branding takes priority over everything below: no task is cancelled or
        // started, and the server URL is not recorded.
        if (mBrandingHelper.hasBuildTimeBranding()) {
            // Ignore app runtime branding
            Log.d(LOG_TAG, "App has build time branding. Skipping branding download.");
            notifyBrandingLoaded(InstabrandResponseCode.SUCCESS);
            return;
        }

        // Switching servers cancels the running task before the already-running check below. The
        // new server therefore gets its own task instead of waiting on one for the old URL.
        if (!serverUrl.equals(mCurrentServerUrl)) {
            // Cancel current branding download
            Log.d(LOG_TAG, "Canceling current branding download.");
            cancelDownloadBranding();
        }

        mCurrentServerUrl = serverUrl;

        if (serverUrl.equals("https://default-server.example")
                || serverUrl.equals("https://demo-server.example")) {
            // Default servers do not have branding
            Log.d(LOG_TAG, String.format("Server '%s' is used. Skipping branding download.",
                    serverUrl));
            // Default servers drop any stored branding and report success without recording an
            // update time or sending a broadcast.
            mApplication.removeBrandingData();

            notifyBrandingLoaded(InstabrandResponseCode.SUCCESS);
            return;
        }

        // The server is the same and a task is in flight, so this request relies on that task's
        // callback for its result.
        if (mAsyncTask != null) {
            // Branding download is already running
            Log.d(LOG_TAG, "Branding download is already running.");
            return;
        }

        // Start async task
        mAsyncTask = new BrandingDownloadTask(mApplication);
        mAsyncTask.setCallback(new BrandingDownloadTask.Callback() {
            @Override
            public void onSuccess() {
                // Both outcomes clear mAsyncTask and store the update time before notifying, so a
                // request made from the callback can start a fresh task.
                mAsyncTask = null;

                mApplication.getStates().setBrandingUpdateTime(System.currentTimeMillis());

                notifyBrandingLoaded(InstabrandResponseCode.SUCCESS);

                sendFinishedBroadcast();
            }

            @Override
            public void onFailure(InstabrandResponseCode errorCode) {
                mAsyncTask = null;

                mApplication.getStates().setBrandingUpdateTime(System.currentTimeMillis());

                notifyBrandingLoaded(errorCode);

                sendFailedBroadcast(errorCode);
            }
        });

        mAsyncTask.execute(mCurrentServerUrl);
    }

    /**
     * With no callback set, a result is kept only for direct requests, and a newer result
     * overwrites an older one still waiting. Once a callback is set, the buffer is cleared after
     * delivery.
     */
    private void notifyBrandingLoaded(InstabrandResponseCode code) {
        if (mCallback != null) {
            mCallback.onBrandingLoaded(code);

            mLastBrandingLoadResult = null;
        } else if (mNotifyCallback) {
            mLastBrandingLoadResult = code;
        }
    }

    private void sendFinishedBroadcast() {
        Intent intent = new Intent(EVENT_FINISHED);
        sendBroadcast(intent);
    }

    private void sendFailedBroadcast(InstabrandResponseCode error) {
        Intent intent = new Intent(EVENT_FAILED);
        // The extra carries the code's getNumber value, not the enum itself.
        intent.putExtra(EXTRA_ERROR_CODE, error.getNumber());
        sendBroadcast(intent);
    }


    /**
     * Used to bind the service.
     */
    public class ServiceBinder extends Binder {

        /**
         * Returns this service instance, so bound clients call downloadBranding,
         * cancelDownloadBranding and setCallback on it directly.
         */
        public BrandingService getService() {
            return BrandingService.this;
        }
    };

}
