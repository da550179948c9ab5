/*
 * Takes the in-memory map for a file name from AudioCacheService and writes it to that file on the
 * worker thread, under a foreground notification. stopForeground removes the notification whatever
 * the outcome. It then broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file in the app's
 * files. It is started with startForegroundService, so it runs in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME";
	private static final String BROADCAST = "com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheSaver.broadcast.";
	/**
	 * Not R.id.audio_download_notification: removing this one must not remove a download's
	 * progress notification.
	 */
	private static final int NOTIFICATION_ID = 4201;

	/**
	 * Set when the service is stopped before the write starts; nothing is written then.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String key = intent.getStringExtra(EXTRA_FILENAME);
		String result;

		// Comes before any work, so the foreground start that startForegroundService requires
		// happens at once.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.writingNotification(this));
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(key);
			// No map registered under the name counts as an error, and nothing is written.
			if (map == null)
				result = "ERROR";
			else if (cancelled)
				result = "CANCELLED";
			else
			{
				map.write(this, key);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		finally
		{
			// true also removes the notification.
			stopForeground(true);
		}

		Intent responseIntent = new Intent(BROADCAST + result);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
	}

	/**
	 * Shown by the saver and the updater while they write. The "audio_cache" channel is created by
	 * AudioCacheService, which starts them.
	 */
	static Notification writingNotification(Context context)
	{
		// Ongoing, so the notification cannot be swiped away while the write runs.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(true)
			.build();
	}

	@Override
	public void onDestroy()
	{
		// onHandleIntent reads this only before the write; once write() has begun, it runs to the
		// end.
		cancelled = true;
		super.onDestroy();
	}
}
