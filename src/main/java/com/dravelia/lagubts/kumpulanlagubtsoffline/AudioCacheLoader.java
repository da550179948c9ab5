/*
 * Works through intents one at a time on the IntentService worker. It reads the named cache file
 * and registers the map with AudioCacheService unless the service was destroyed meanwhile. It then
 * broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, carrying the file name and the merge flag
 * back.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files on its worker thread, registers the map with
 * AudioCacheService under the file name and broadcasts the result.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.dravelia.lagubts.kumpulanlagubtsoffline.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheLoader.broadcast.";

	/**
	 * Set when the service is stopped while a load runs; the map read is then not registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String key = intent.getStringExtra(EXTRA_FILENAME);
		String result;

		try
		{
			AudioCacheMap map = AudioCacheMap.read(this, key);
			// Checked after the read, so a load stopped mid-read still reads to the end but
			// registers nothing.
			if (cancelled)
				result = "CANCELLED";
			else
			{
				AudioCacheService.registerCache(key, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		// The outcome is the action's suffix, for example BROADCAST + "LOADED", so receivers
		// filter on the actions they want.
		Intent responseIntent = new Intent(BROADCAST + result);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, key);
		// The receiver tells merge loads apart by this flag.
		responseIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy quits the worker looper; a load already running sees it at
		// the check.
		cancelled = true;
		super.onDestroy();
	}
}
