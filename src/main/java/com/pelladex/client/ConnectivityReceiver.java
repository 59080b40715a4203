package com.pelladex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelladex.client.service.upload.CameraUploadService;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectivityReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = ConnectivityReceiver.class.getSimpleName();

	public static final String EVENT_CONNECTIVITY_CHANGED = "connectivity_changed";

	/**
	 * Delay in milliseconds (3 s) before the delayed update runs.
	 */
	private static final int UPDATE_DELAY = 3000;

	@Override
	public void onReceive(Context context, Intent intent) {
		updateConnectivityState(context);
		startServices(context);
	}

	private void updateConnectivityState(Context context) {
		// Save new connectivity state in application object
		PelladexApplication application = (PelladexApplication) context.getApplicationContext();
		// The state is stored before the broadcast, so receivers of the event read the new values.
		application.initConnectivityState();
		// Notify other objects
		Intent connectivityIntent = new Intent(EVENT_CONNECTIVITY_CHANGED);
		context.sendBroadcast(connectivityIntent);
	}

	private void startServices(Context context) {
		// Start upload services for pending tasks
		Intent cameraUploadService = new Intent(context.getApplicationContext(), CameraUploadService.class);
		cameraUploadService.setAction(CameraUploadService.ACTION_START);
		context.startService(cameraUploadService);
	}

	/**
	 * Coalesces bursts of calls. While a task is pending, further calls only replace the context,
	 * so a single update runs 3 s after the first call with the latest context. The task clears
	 * the timer when it finishes, so the next call schedules a new one.
	 */
	private static class DelayedUpdater {
		private static Context sContext;
		private static Timer sDelayedUpdater;

		public static void update(Context context) {
			// Update global context
			sContext = context;
			// Schedule connectivity state update, if necessary
			if(sDelayedUpdater == null) {
				sDelayedUpdater = new Timer();
				// Schedule task, which is executed only once
				sDelayedUpdater.schedule(new TimerTask() {
					@Override
					public void run() {
						// Save new connectivity state in application object
						PelladexApplication application = (PelladexApplication) sContext.getApplicationContext();
						application.initConnectivityState();
						// Notify other objects
						Intent connectivityIntent = new Intent(EVENT_CONNECTIVITY_CHANGED);
						sContext.sendBroadcast(connectivityIntent);
						Log.d(LOG_TAG, "Connectivity changed: connected=" + application.isConnected() + " type=" + application.getConnectionType());
						// Destroy delayed updater
						sDelayedUpdater = null;
					}
				}, UPDATE_DELAY);
			}
		}
	}

}
