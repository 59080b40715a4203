/*
 * Starts the camera upload whenever the shared image collection changes, on Android N and later. A
 * JobScheduler job with a content trigger on the external images URI runs onStartJob, which sends
 * ACTION_START to CameraUploadService and then registers the same job again about a second later
 * so the next change is caught too. schedule and cancel are the static entry points; both first
 * ask isScheduled, which looks for JOB_ID among pending jobs, so repeated calls leave a single job
 * in place.
 */
package com.pelladex.client.service.upload;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RequiresApi(api = Build.VERSION_CODES.N)
public class CameraObserver extends JobService {
    private static final String LOG_TAG = CameraObserver.class.getSimpleName();

    /**
     * Only this id is matched by isScheduled and passed to cancel, so any pending job with id 1
     * counts as this observer.
     */
    private static final int JOB_ID = 1;

    private static final JobInfo JOB_INFO;
    static {
        // The package is written as a literal, so it has to match the app's own package for the
        // system to find this service.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(
                "com.pelladex.client", CameraObserver.class.getName()));
        // FLAG_NOTIFY_FOR_DESCENDANTS makes changes to any single image under the collection URI
        // fire the job, not only changes to the collection URI itself.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        JOB_INFO = builder.build();
    }


    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.v(LOG_TAG, "onStartJob " + params.getJobId());

        Intent intent = new Intent(this, CameraUploadService.class);
        intent.setAction(CameraUploadService.ACTION_START);
        startService(intent);

        // restart job
        ScheduledThreadPoolExecutor tpe = new ScheduledThreadPoolExecutor(1);
        // The one-second delay lets onStartJob return first, so the finished job is no longer
        // pending when schedule checks isScheduled.
        tpe.schedule(new Runnable() {
            @Override
            public void run() {
                schedule(CameraObserver.this);
            }
        }, 1, TimeUnit.SECONDS);
        // The scheduled run still takes place; after it, the executor's thread ends.
        tpe.shutdown();

        // False ends the job at once; the upload work belongs to CameraUploadService, so
        // jobFinished is never called here.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Log.v(LOG_TAG, "onStartJob " + params.getJobId());
        // False asks for no retry after a stop; the observer comes back only through onStartJob's
        // delayed call or an outside call to schedule.
        return false;
    }

    public static void schedule(Context context) {
        // Skipping when already pending keeps a second call from replacing the registered job.
        if (!isScheduled(context)) {
            JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            js.schedule(JOB_INFO);

            Log.d(LOG_TAG, "Camera observer job scheduled.");
        } else {
            Log.d(LOG_TAG, "Camera observer job already scheduled.");
        }
    }

    public static void cancel(Context context) {
        if (isScheduled(context)) {
            JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            js.cancel(JOB_ID);

            Log.d(LOG_TAG, "Camera observer job was canceled.");
        } else {
            Log.d(LOG_TAG, "Camera observer job was already canceled.");
        }
    }

    private static boolean isScheduled(Context context) {
        boolean observerActive = false;

        JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        List<JobInfo> activeJobs = js.getAllPendingJobs();

        // A null list is treated like an empty one, so the result is false.
        if (activeJobs != null) {
            for (JobInfo job : activeJobs) {
                if (job.getId() == JOB_ID) {
                    observerActive = true;
                    break;
                }
            }
        }

        return observerActive;
    }
}
