/*
 * Updates one entry in a cache file on disk without touching any map in memory. On the worker
 * thread it reads the file, or starts from an empty map if there is none, and records the path as
 * saved and downloaded. It writes the file back and broadcasts SAVED, CANCELLED or ERROR, passing
 * the URI, path and autoplay extras through.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (its SET_DOWNLOADED
 * action): reads the file, marks the URI as saved and downloaded at the path, and writes it back.
 * It is started with startForegroundService, so it runs in the foreground meanwhile.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.KEY";
	private static final String EXTRA_PATH = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY_INTENT";
	private static final String BROADCAST = "com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheUpdater.broadcast.";
	/**
	 * Not R.id.audio_download_notification: removing this one must not remove a download's
	 * progress notification.
	 */
	private static final int NOTIFICATION_ID = 4202;

	/**
	 * Set when the service is stopped before the write starts; nothing is written then.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String fromUri = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;

		startForeground(NOTIFICATION_ID, AudioCacheSaver.writingNotification(this));
		try
		{
			AudioCacheMap map;
			try
			{
				// A damaged file or an unknown version throws IOException and ends in ERROR; only
				// a missing file starts afresh.
				map = AudioCacheMap.read(this, filename);
			}
			catch (FileNotFoundException e)
			{
				// a cache file not written yet starts empty
				map = new AudioCacheMap(null);
			}

			// Neither map here has a status listener, so setState changes the entry and nothing
			// else.
			map.setPath(fromUri, path);
			map.setSaved(fromUri, true);
			map.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

			// Checked after the changes and before the write, so a stop during the read leaves the
			// file as it was.
			if (cancelled)
				result = "CANCELLED";
			else
			{
				map.write(this, filename);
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
			stopForeground(true);
		}

		// Sent on every outcome, so a receiver waiting on this download always hears back.
		Intent responseIntent = new Intent(BROADCAST + result);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_KEY, fromUri);
		responseIntent.putExtra(EXTRA_PATH, path);
		// The receiver starts the download's autoplay once the entry is recorded.
		responseIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		// The pending intent is handed on unchanged, for the receiver to fire.
		PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null)
			responseIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
	}

	@Override
	public void onDestroy()
	{
		// Quitting the worker in super.onDestroy does not stop an intent already running; this
		// flag is what that intent sees.
		cancelled = true;
		super.onDestroy();
	}
}
