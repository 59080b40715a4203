/*
 * Copies the app's log output into a file in app-specific external storage and writes a summary of
 * the app and device to the log. startLogging names the file after the current minute, broadcasts
 * a media-scanner request for it, then starts logcat as a separate process that writes to that
 * file. logDetails only writes one info entry, so it appears in the file only if startLogging has
 * run first.
 */
package com.pelladex.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PelladexLogger
{

	private Context mContext;

	public PelladexLogger(Context context)
	{
		this.mContext = context;
	}

	// start logging to external storage
	public void startLogging()
	{
		try
		{
			// getExternalFilesDir returns null when shared storage is not available; in that case
			// nothing is started.
			File directory = mContext.getExternalFilesDir(null);
			if(directory!=null)
			{
				directory.mkdirs();
				File file = new File(directory, "pelladex_log_" + getDate() + ".log");

				updateMediaContentProvider(file);
				// With logcat, -r 10000 rotates the file after 10000 KB, -n 50 keeps up to 50
				// rotated files and -v time puts a timestamp on each line.
				String cmd = "logcat -f " + file.getAbsolutePath() + " -r 10000 -n 50 -v time";
				// The process is started and not waited on, so it keeps writing after this method
				// returns.
				Runtime.getRuntime().exec(cmd);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	public void logDetails()
	{
		String appVersion = BuildConfig.VERSION_NAME;
		int codeVersion = BuildConfig.VERSION_CODE;
		String buildFlavour = BuildConfig.FLAVOR;
		int androidVersion = Build.VERSION.SDK_INT;
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		Log.i("AppStart", "\n######\n" +
				"AppVersion: " + appVersion + "\n" +
				"CodeVersion: " + codeVersion + "\n" +
				"BuildFlavour: " + buildFlavour + "\n" +
				"AndroidVersion: " + androidVersion + "\n" +
				"Manufacturer: " + manufacturer + "\n" +
				"Model: " + model +
				"\n######\n");
	}

	private String getDate()
	{
		// get timestamp in milliseconds
		long timestamp = System.currentTimeMillis();

		// get date format
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH-mm", Locale.getDefault());

		return dateFormat.format(new Date(timestamp));
	}

	private void updateMediaContentProvider(File file)
	{
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		mContext.sendBroadcast(intent);
	}
}
