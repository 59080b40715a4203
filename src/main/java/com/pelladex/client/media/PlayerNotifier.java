package com.pelladex.client.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.service.Notifier;

/**
 * Notifier class which displays the audio player controls in a notification.
 * 
 */
public class PlayerNotifier {
	private NotificationManager mNotificationManager;
	private Context mContext;

	/**
	 * Create an instance with context
	 */
	public PlayerNotifier(Context context) {
		mContext = context;
		mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Display player controls notification and set track name
	 * @param play True if player is playing
	 * @param name Track
	 */
	public void showNotification(boolean play, String name) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_view);
		contentView.setViewVisibility(R.id.spinner, View.GONE);
		contentView.setViewVisibility(R.id.icon_pause_resume, View.VISIBLE);
		contentView.setOnClickPendingIntent(R.id.icon_type, createActivityIntent());
		contentView.setTextViewText(R.id.view_name, name);
		contentView.setOnClickPendingIntent(R.id.view_name, createActivityIntent());
		contentView.setOnClickPendingIntent(R.id.icon_previous, createPreviousIntent());
		contentView.setImageViewResource(R.id.icon_pause_resume, play?R.drawable.ic_pause_black_24dp:R.drawable.ic_play_arrow_black_24dp);
		// Icon and action both follow play: pause is shown while playing, resume otherwise.
		contentView.setOnClickPendingIntent(R.id.icon_pause_resume, play?createPauseIntent():createResumeIntent());
		contentView.setOnClickPendingIntent(R.id.icon_next, createNextIntent());

		Notification notification = new NotificationCompat.Builder(mContext, "audio_player")
						.setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
						.setAutoCancel(false).setOngoing(play).setOnlyAlertOnce(true).build();
		// Set after build, replacing the builder's default layout with the custom controls.
		notification.contentView = contentView;
		// Id AUDIO_PLAYER_NOTIFIER is shared by both show methods and hideNotification, so each call
		// replaces the previous notification and cancel(AUDIO_PLAYER_NOTIFIER) removes either kind.
		mNotificationManager.notify(PelladexConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER, notification);
	}

	/**
	 * Shows a loading indicator before the media is loaded
	 * @param name File name
	 */
	public void showDownloadNotification(String name) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notification_view);
		// INVISIBLE keeps the button's space while the spinner is shown, unlike GONE.
		contentView.setViewVisibility(R.id.icon_pause_resume, View.INVISIBLE);
		contentView.setViewVisibility(R.id.spinner, View.VISIBLE);
		contentView.setOnClickPendingIntent(R.id.icon_type, createActivityIntent());
		contentView.setTextViewText(R.id.view_name, "Loading: " + name);
		contentView.setOnClickPendingIntent(R.id.view_name, createActivityIntent());
		contentView.setOnClickPendingIntent(R.id.icon_previous, createPreviousIntent());
		contentView.setOnClickPendingIntent(R.id.icon_next, createNextIntent());
		Notification notification = new NotificationCompat.Builder(mContext, "audio_player")
						.setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
						.setAutoCancel(false).setOngoing(false).setOnlyAlertOnce(true)
						.build();
		notification.contentView = contentView;
		mNotificationManager.notify(PelladexConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER, notification);
	}

	/**
	 * Hide the player controls
	 */
	public void hideNotification() {
		mNotificationManager.cancel(PelladexConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER);
	}

	/**
	 * Intent to open player activity
	 */
	private PendingIntent createActivityIntent() {
		Intent i = new Intent(mContext, AudioPlayerActivity.class);
		// Request code 0 is used only for the activity intent.
		return PendingIntent.getActivity(mContext, 0, i, Notifier.PENDING_INTENT_IMMUTABLE);
	}
	/**
	 * Intent to jump to previous song
	 */
	private PendingIntent createPreviousIntent() {
		Intent i = new Intent(mContext, PlayerService.class);
		i.setAction(PlayerService.ACTION_PREVIOUS);
		// Each service PendingIntent uses its own request code (1 to 4). With no update flag, a
		// matching existing PendingIntent is returned unchanged.
		return PendingIntent.getService(mContext, 1, i, Notifier.PENDING_INTENT_IMMUTABLE);
	}

	/**
	 * Intent to pause player
	 */
	private PendingIntent createPauseIntent() {
		Intent i = new Intent(mContext, PlayerService.class);
		i.setAction(PlayerService.ACTION_PAUSE);
		return PendingIntent.getService(mContext, 2, i, Notifier.PENDING_INTENT_IMMUTABLE);		
	}
	/**
	 * Intent to continue playing
	 */
	private PendingIntent createResumeIntent() {
		Intent i = new Intent(mContext, PlayerService.class);
		i.setAction(PlayerService.ACTION_RESUME);
		return PendingIntent.getService(mContext, 3, i, Notifier.PENDING_INTENT_IMMUTABLE);		
	}
	/**
	 * Intent to jump to next track
	 */
	private PendingIntent createNextIntent() {
		Intent i = new Intent(mContext, PlayerService.class);
		i.setAction(PlayerService.ACTION_NEXT);
		return PendingIntent.getService(mContext, 4, i, Notifier.PENDING_INTENT_IMMUTABLE);
	}

}
