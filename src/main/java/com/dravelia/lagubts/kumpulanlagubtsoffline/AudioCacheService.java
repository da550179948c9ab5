/*
 * Runs the audio cache as an Android service: it keeps a map from remote audio URIs to local files
 * and starts downloader, loader, saver and updater services with explicit intents. Four inner
 * receivers catch those services' local broadcasts, match each reply against in-flight state
 * (currentKey, loadingKey, savingKey, pendingUrls) and turn it into an AudioCache broadcast.
 * Downloads keep the service in the foreground through a counter that download() raises and
 * finishDownload() lowers. Status changes stamp lastChangeTime, and the map is saved when the last
 * download ends, in onDestroy, or on request.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi
{
	/**
	 * Name of the cache file the active cacheMap belongs to. Download intents carry it so that
	 * replies can be told apart from downloads made for another file. It stays empty until
	 * selectCache sets it.
	 */
	String currentKey = "";
	/**
	 * Registry of maps by cache file name. Because it is static, all instances share it and it
	 * outlives onDestroy. registerCache creates it lazily as a ConcurrentHashMap, so it can be
	 * read from other threads without extra locking.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Optional extra sink for status changes; serviceListener forwards to it only when it is
	 * non-null.
	 */
	private StatusListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Number of downloads holding the foreground notification. download() raises it and
	 * finishDownload() lowers it, clamping at zero.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * URIs with a download in flight. The field is null rather than an empty set when nothing is
	 * pending, so readers go through isPending, which checks for null.
	 */
	private Set<String> pendingUrls;

	/**
	 * Cache file name an active saver run is for, or empty. While it is set, startSave skips a
	 * second save of the same name.
	 */
	private String savingKey;
	/**
	 * Cache file name an active loader run is for, or empty. loadCache skips a repeat load of this
	 * name.
	 */
	private String loadingKey;
	/**
	 * A load to run once the in-flight save ends. Each saver outcome consumes it, and loadCache
	 * and the LOADED handler clear it when that same key is loaded.
	 */
	private String pendingLoadKey = "";
	/**
	 * hasUnsavedChanges compares these two times. Status changes and loads set lastChangeTime, and
	 * a finished save sets lastSaveTime. Both start at 0, so nothing counts as unsaved until a
	 * change happens.
	 */
	private long lastChangeTime;
	private long lastSaveTime;



	/**
	 * Handles downloader replies. A reply counts when its cache file name equals currentKey or its
	 * URI is already in cacheMap; other replies are ignored. The one exception is DOWNLOADED,
	 * which is also forwarded to the updater when it belongs to another cache file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUDIO_CACHE_FILENAME");
			// A null or different file name means the download was started for another cache file,
			// for example before selectCache switched currentKey.
			boolean isCurrent = key != null && key.equals(currentKey);

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// For downloads queued by download() the URI is already pending, and the
					// ArraySet keeps one copy. Adding it here also tracks downloads this instance
					// did not queue.
					if (isCurrent || cacheMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH");
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

						addPending(fromUri);

						Intent responseIntent = new Intent();
						responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.DOWNLOADING");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI", fromUri);
						responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH");
						cacheMap.setSaved(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						// Autoplay fires the reply's own PendingIntent. A cancelled PendingIntent
						// is ignored and the rest of the completion still runs.
						if (intent.getBooleanExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// This is read before removePending, which would otherwise make it false.
						// finishDownload then runs only for counted or current-file downloads, so
						// activeDownloads is not lowered for foreign ones.
						boolean wasInPendingList = (isCurrent || isPending(fromUri));
						removePending(fromUri);

						sendDownloaded(fromUri, toPath);
						if (wasInPendingList)
							finishDownload();
					}

					// downloads started for another cache file are recorded in that file
					if (!isCurrent)
					{
						// Both branches can run for one reply. A URI present in cacheMap but
						// downloaded for another file is updated in cacheMap above and also in
						// that other file here.
						String path = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH");
						startSetDownloaded(key, fromUri, path, intent);
					}
				}

				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						long bytes = intent.getLongExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH");
						// Only the file name is shown; for example, '/data/x/cache/a.mp3' gives
						// 'a.mp3'.
						String filename = (path != null) ? fileNameOf(path) : "";
						// This reuses the single builder and the same id as startForeground, so
						// each update replaces the foreground notification instead of adding one.
						// setProgress takes ints, so the byte counts are narrowed. For example, a
						// total of 1,048,576 with 524,288 bytes gives a half-full bar.
						Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) bytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						// CANCELLED and ERROR give back the foreground slot only for pending or
						// current-file downloads, in the same way as the DOWNLOADED path.
						cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

						if (isCurrent || isPending(fromUri))
						{
							removePending(fromUri);

							finishDownload();
						}
					}
				}
				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.contains(fromUri))
					{
						cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.ERROR_MESSAGE");
						// A reply with a message gets an ERROR broadcast naming the URI. Otherwise
						// sendError sends one with an empty FILE extra.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent responseIntent = new Intent();
							responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.ERROR");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.ERROR_MESSAGE", errorMessage);
							responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(responseIntent);
						}
						else
							sendError();

						if (isCurrent || isPending(fromUri))
						{
							removePending(fromUri);

							finishDownload();
						}
					}
				}
				return;
			}


		}
	}

	/**
	 * Builds the download notification once and reuses it. The 'audio_cache' channel id must match
	 * the channel that onCreate creates on Android O and later. Because the builder is shared,
	 * text and progress set by one caller stay on it for the next build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Drops the set once it empties, so that a null field means nothing is pending. Removing a URI
	 * that is not in the set does nothing.
	 */
	private void removePending(String fromUri)
	{
		if (pendingUrls != null)
		{
			pendingUrls.remove(fromUri);
			if (pendingUrls.isEmpty())
				pendingUrls = null;
		}
	}

	/**
	 * Ends one foreground slot. For example, a count going from 2 to 1 keeps the notification.
	 * Going from 1 to 0 saves any unsaved changes and calls stopForeground(true), which also
	 * removes the notification. The clamp keeps extra calls from driving the count below zero.
	 */
	private void finishDownload()
	{
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Returns the text after the last '/', or after the last backslash only when there is no '/'.
	 * For example, 'a/b.mp3' gives 'b.mp3', 'c:' + backslash + 'd.mp3' gives 'd.mp3', and
	 * 'song.mp3' is returned whole. Null gives ''.
	 */
	static String fileNameOf(String path)
	{
		if (path == null)
			return "";

		int pos = path.lastIndexOf('/');
		if (pos < 0)
			pos = path.lastIndexOf('\\');

		return (pos >= 0) ? path.substring(pos + 1) : path;
	}

	/**
	 * Creates the set on first use; removePending drops it again once it is empty.
	 */
	private void addPending(String fromUri)
	{
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();

		pendingUrls.add(fromUri);
	}

	/**
	 * Asks AudioCacheUpdater to record a finished download in another cache file. Nothing starts
	 * unless all three values are non-empty. The source extras are copied first so the autoplay
	 * data travels along, then the file name, the URI (as KEY) and the path are written over them.
	 * AudioCacheUpdaterReceiver handles the updater's reply.
	 */
	private void startSetDownloaded(String key, String fromUri, String path, Intent sourceIntent)
	{
		if (key != null && !key.isEmpty())
		{
			if (fromUri != null && !fromUri.isEmpty())
			{
				if (path != null && !path.isEmpty())
				{
					Intent serviceIntent = new Intent("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

					if (sourceIntent != null)
						serviceIntent.putExtras(sourceIntent.getExtras());

					serviceIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUDIO_CACHE_FILENAME", key);
					serviceIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.KEY", fromUri);
					serviceIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PATH", path);
					ContextCompat.startForegroundService(this, serviceIntent);
				}
			}
		}
	}

	/**
	 * Stores a flag in the private 'AudioCacheService' preferences, under 'notfound_' plus the
	 * cache file name, saying the file was merged away or missing. apply() writes asynchronously.
	 * A null or empty name is skipped.
	 */
	private static void markNotFound(Context c, String key)
	{
		if (key != null && key.length() > 0)
		{
			SharedPreferences sp = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor ed = sp.edit();

				if (ed != null)
				{
					ed.putBoolean("notfound_" + key, true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes, defaulting to false. The key's length is read
	 * directly, so callers must pass a non-null name; an empty name returns false.
	 */
	static boolean wasNotFound(Context c, String key)
	{
		if (key.length() > 0)
		{
			SharedPreferences sp = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null)
				return sp.getBoolean("notfound_" + key, false);
		}

		return false;
	}

	/**
	 * Handles loader replies in two modes. With MERGE_AND_DELETE the loaded file is folded into
	 * the current map. Otherwise the reply settles the load named by currentKey or loadingKey, and
	 * replies for other keys are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME");

				if (key != null && key.length() > 0)
				{
					if (intent.getBooleanExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.MERGE_AND_DELETE", false))
					{
						// mergeCache returns false when the key is the current file or has no
						// registered map; in that case no LOADED is sent.
						if (mergeCache(key))
						{
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(key);
						}
					}
					else if (key.equals(currentKey))
					{
						// Passing true makes selectCache hand the map it replaces to mergeFrom on
						// the loaded map before switching to it.
						selectCache(key, true);

						if (key.equals(pendingLoadKey))
							pendingLoadKey = "";

						// This stamp makes hasUnsavedChanges true, so the next saveIfChanged
						// writes the merged result.
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(key);
						loadingKey = "";
					}
					else if (key.equals(loadingKey))
					{
						sendLoaded(key);
						loadingKey = "";
					}
				}

				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME");

				if (key != null && key.equals(loadingKey))
				{
					sendCancelled(key);
					loadingKey = "";
				}

				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME");

				// In merge mode a missing file is only recorded through markNotFound, and no error
				// is broadcast.
				if (intent.getBooleanExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, key);
				else if (key != null && key.equals(loadingKey))
				{
					sendError();
					loadingKey = "";
				}

				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME");

				// Errors during merge loads are dropped; only the tracked load reports one.
				if (!intent.getBooleanExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.MERGE_AND_DELETE", false))
				{
					if (key != null && key.equals(loadingKey))
					{
						sendError();
						loadingKey = "";
					}
				}
				return;
			}

		}
	}

	/**
	 * Handles the updater's replies for downloads recorded in another cache file. If the URI is
	 * still pending, any outcome releases its pending entry and its foreground slot. Only SAVED
	 * also announces the download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.PATH");

					if (intent.getBooleanExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// isPending stops a second finishDownload. For example, a URI already in
					// cacheMap was finished by the downloader's DOWNLOADED reply, so here it only
					// gets the broadcast.
					if (isPending(fromUri))
					{
						removePending(fromUri);
						sendDownloaded(fromUri, toPath);
						finishDownload();
					}
					else
						sendDownloaded(fromUri, toPath);
				}

				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						removePending(fromUri);
						finishDownload();
					}
				}
				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						removePending(fromUri);
						finishDownload();
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles saver replies for the save named by savingKey, ignoring replies for any other name.
	 * Each outcome clears savingKey and then starts the deferred pendingLoadKey load, so a load
	 * queued during a save runs after it whatever the result.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME");

				if (key != null && key.equals(savingKey))
				{
					// Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
					// hasUnsavedChanges stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();

					Intent responseIntent = new Intent();
					responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.SAVED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME", key);
					broadcastManager.sendBroadcast(responseIntent);

					savingKey = "";

					if (pendingLoadKey != null && pendingLoadKey.length() > 0)
					{
						loadCache(pendingLoadKey);
						pendingLoadKey = "";
					}
				}

				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME");

				if (key != null && key.equals(savingKey))
				{
					sendCancelled(key);
					savingKey = "";

					if (pendingLoadKey != null && pendingLoadKey.length() > 0)
					{
						loadCache(pendingLoadKey);
						pendingLoadKey = "";
					}
				}

				return;
			}

			if ("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME");

				if (key != null && key.equals(savingKey))
				{
					sendError();
					savingKey = "";

					if (pendingLoadKey != null && pendingLoadKey.length() > 0)
					{
						loadCache(pendingLoadKey);
						pendingLoadKey = "";
					}
				}
			}
		}
	}


	/**
	 * Saves the current map under currentKey only when a change is newer than the last save.
	 * startSave also skips an empty currentKey or a save already running under that name.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSave(currentKey, cacheMap);
		}
	}

	/**
	 * These helpers turn internal events into local AudioCache broadcasts, each with
	 * CATEGORY_DEFAULT. sendCancelled names the affected cache file.
	 */
	final void sendCancelled(String key)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.CANCELLED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME", key);
		broadcastManager.sendBroadcast(responseIntent);
	}

	final void sendDownloaded(String fromUri, String toPath)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.DOWNLOADED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI", fromUri);
		responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(responseIntent);
	}

	final void sendDeleted(String fromUri, String toPath)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.DELETED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI", fromUri);
		responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(responseIntent);
	}

	final void sendLoaded(String key)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.LOADED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME", key);
		broadcastManager.sendBroadcast(responseIntent);
	}

	final void sendErrorMessage(String fromUri, String message)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.ERROR_MESSAGE", message);
		responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(responseIntent);
	}

	/**
	 * Reports a failure that has no URI or message, such as a failed save or load, by sending an
	 * empty FILE extra.
	 */
	final void sendError()
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILE", "");
		broadcastManager.sendBroadcast(responseIntent);
	}

	/**
	 * Equal times count as saved. For example, a change at 1000 ms and a save finishing at 1000 ms
	 * leave nothing unsaved.
	 */
	private boolean hasUnsavedChanges()
	{
		return this.lastChangeTime > lastSaveTime;
	}

	@Override
	public IBinder onBind(Intent unused)
	{
		// Each bind gets a new ServiceBinder that wraps this instance.
		return new ServiceBinder<>(AudioCacheService.this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Sets up broadcasting and the notification channel, makes sure cacheMap is a real map with
	 * serviceListener attached, and registers the four receivers. Each receiver is registered only
	 * if it is not already present. Registering the saver and loader receivers resets savingKey
	 * and loadingKey, so stale in-flight names do not block new work.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// NotificationChannel exists only from API 26. On lower levels the builder's channel id
		// has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already supplies a map; this replaces it only if it is null or the
		// shared EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);

		cacheMap.statusListener = serviceListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingKey = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingKey = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered before saving, so this instance does not handle the saver's
	 * reply. savingKey is cleared before saveIfChanged, so an unfinished earlier save does not
	 * block this last one. The map is detached from the listeners, but if it was registered it
	 * stays in the static registry, so a new instance can select it again by name.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingKey = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingKey = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches command intents by action, and every path returns START_NOT_STICKY, so the
		// system does not recreate a killed service unless new commands arrive. START and SET_ITEM
		// only make sure the service has been created.
		String action = intent.getAction();

		if (action.equals("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.action.START"))
			return START_NOT_STICKY;

		if (action.equals("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.action.SAVE_CACHE"))
		{
			String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME");

			// A missing or empty FILENAME falls back to currentKey. If both are empty, saveCache
			// starts nothing.
			if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
				key = currentKey;

			// With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true.
			if (intent.getBooleanExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.ONLY_IF_CHANGED", false))
			{
				if (hasUnsavedChanges())
					saveCache(key);
			}
			else
				saveCache(key);

			return START_NOT_STICKY;
		}

		if (action.equals("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.action.LOAD_CACHE"))
		{
			String key = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME");

			if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
				key = currentKey;

			loadCache(key);
			return START_NOT_STICKY;
		}

		if (action.equals("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.action.SET_ITEM"))
			return START_NOT_STICKY;

		if (action.equals("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}

		if (action.equals("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI");
			deleteCache(fromUri);
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	/**
	 * These queries return false, or an empty path, when no map is set, for example after
	 * onDestroy.
	 */
	public final boolean isCached(String fromUrl)
	{
		return cacheMap != null && cacheMap.hasFile(fromUrl);
	}

	public final boolean hasItem(String fromUrl)
	{
		return cacheMap != null && cacheMap.contains(fromUrl);
	}

	public final String getCachePath(String fromUrl)
	{
		return cacheMap != null ? cacheMap.getPath(fromUrl) : "";
	}

	final boolean isPending(String key)
	{
		// Handles a null set and a null key alike by returning false.
		return this.pendingUrls != null && key != null && pendingUrls.contains(key);
	}

	/**
	 * Makes the map registered under key current. If none is registered, an empty map is created,
	 * registered and loaded. Registering it first means the loader's LOADED reply, which calls
	 * selectCache again because key is now currentKey, finds it and takes the other branch instead
	 * of loading again. An existing map gets this service's listeners and, with
	 * deleteCurrentIfNotFound and a different current map, receives the current one through
	 * mergeFrom. currentKey is set last in both branches.
	 */
	final void selectCache(String key, boolean deleteCurrentIfNotFound)
	{
		AudioCacheMap map = getCacheMap(key);
		if (map == null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = serviceListener;
			registerCache(key, cacheMap);
			loadCache(key);
		}
		else
		{
			map.deleteListener = mapListener;
			map.statusListener = serviceListener;

			if (deleteCurrentIfNotFound)
			{
				if (map != cacheMap && cacheMap != null)
					map.mergeFrom(cacheMap);
			}

			cacheMap = map;
		}
		currentKey = key;
	}

	final void saveCache(String key)
	{
		startSave(key, cacheMap);
	}

	final void loadCache(String key)
	{
		// Skips empty keys and a key that is already loading. loadingKey is set before the start
		// so a repeat call is skipped; the loader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR
		// handlers clear it.
		if (key != null && key.length() > 0 && !key.equals(loadingKey))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME", key);
			loadingKey = key;

			startService(intent);

			if (key.equals(pendingLoadKey))
				pendingLoadKey = "";
		}
	}

	// Takes over a loaded cache map into the current one and deletes its file.
	private boolean mergeCache(String key)
	{
		// Example: currentKey is 'main' and key is 'old'. The map registered as 'old' receives the
		// current map through mergeFrom, becomes cacheMap and is registered as 'main'. The file
		// 'old' is then deleted, flagged as not found and dropped from the registry. The current
		// key itself is refused, since merging it would delete its own file.
		if (key != null && key.length() > 0 && !key.equals(currentKey))
		{
			AudioCacheMap sourceMap = AudioCacheService.getCacheMap(key);
			if (sourceMap != null)
			{
				sourceMap.deleteListener = mapListener;
				sourceMap.statusListener = serviceListener;
				if (sourceMap != cacheMap && cacheMap != null)
					sourceMap.mergeFrom(cacheMap);
				cacheMap = sourceMap;
				AudioCacheService.registerCache(currentKey, cacheMap);

				// getFileStreamPath resolves the name inside the app's private files directory.
				// The delete runs as a task whose result is ignored, and markNotFound runs either
				// way.
				File cacheFile = getFileStreamPath(key);
				String cacheFilePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists())
				{
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onResult(boolean success)
						{
						}
					});
					deleteTask.execute(cacheFilePath);
				}
				AudioCacheService.markNotFound(this, key);
				if (key != null && key.length() > 0 && cacheMaps != null)
					cacheMaps.remove(key);

				return true;
			}
		}
		return false;
	}

	private void startSave(String key, AudioCacheMap sourceMap)
	{
		// The map is registered under key before AudioCacheSaver starts, so getCacheMap can fetch
		// it by name. savingKey is recorded so a repeat save of the same name is skipped until the
		// saver replies. A save for a different name replaces savingKey, and replies for the
		// earlier name are then ignored.
		if (key != null && key.length() > 0 && sourceMap != null && !key.equals(savingKey))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(key, sourceMap);
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILENAME", key);
			savingKey = key;

			ContextCompat.startForegroundService(this, intent);
		}
	}

	public static void registerCache(String key, AudioCacheMap sourceMap)
	{
		// A null map removes the entry, and a null or empty key does nothing.
		if (key != null && key.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (sourceMap != null)
					cacheMaps.put(key, sourceMap);
				else
					cacheMaps.remove(key);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String key)
	{
		// Returns null for an empty key or when nothing has been registered yet.
		if (key != null && key.length() > 0 && cacheMaps != null)
			return cacheMaps.get(key);

		return null;
	}

	@Override
	public final boolean downloadSimple(String fromUri)
	{
		// Same as download with overwrite and autoplay off and no autoplay intent.
		return download(fromUri, false, false, null);
	}

	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Returns true when the download is pending, already cached or queued, and false when
		// there is no map, no URI or no connection. A URI already in flight returns at once
		// without taking another foreground slot.
		if (isPending(fromUri))
			return true;

		Notification notification = getNotificationBuilder().setContentText("").build();

		// The foreground slot is taken before any check, so each early exit below calls
		// finishDownload to give it back. For example, two queued downloads hold a count of 2, and
		// the notification stays until both replies end them.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap == null || fromUri == null || fromUri.length() == 0)
		{
			finishDownload();
			return false;
		}

		// A cached entry whose file is gone falls through and is downloaded again. Setting
		// overwrite skips this shortcut.
		if (!overwrite && cacheMap.hasFile(fromUri))
		{
			String cachedPath = cacheMap.getPath(fromUri);
			File cachedFile = new File(cachedPath);
			if (cachedFile.exists())
			{
				cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				Intent responseIntent = new Intent();
				responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI", fromUri);
				responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH", cachedPath);
				broadcastManager.sendBroadcast(responseIntent);

				finishDownload();
				return true;
			}
		}

		if (ConnectivityChecker.isOnline())
		{
			cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
			File cacheDir = new File(cacheMap.getDirectory());
			cacheDir.mkdirs();

			String path = cacheMap.makePath(fromUri);
			cacheMap.setPath(fromUri, path);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FROM_URI", fromUri);
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY", autoplay);
			// Carrying currentKey lets FileDownloaderReceiver match the replies, even if the
			// current file changes in the meantime.
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUDIO_CACHE_FILENAME", currentKey);
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.TIMESTAMP", System.currentTimeMillis());

			if (autoplayIntent != null)
				intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);

			// The downloader is always sent OVERWRITE false; the overwrite argument only decides
			// whether the cached-file shortcut above is skipped.
			intent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.OVERWRITE", false);

			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");

			intent.putStringArrayListExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);

			// The URI is marked pending after the start. The downloader's DOWNLOADING reply adds
			// it again, which the set ignores.
			addPending(fromUri);

			return true;
		}

		finishDownload();
		return false;
	}

	/**
	 * Returns false when there is no map, the URI is empty, the device is offline or the item has
	 * no file. Otherwise it returns true before the asynchronous delete finishes, and the outcome
	 * arrives as a DELETED or ERROR broadcast. If the file is already gone, the item is only
	 * marked unsaved and READY, with no broadcast.
	 */
	public final boolean deleteCache(String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isOnline())
		{
			if (cacheMap.hasFile(fromUri))
			{
				String path = cacheMap.getPath(fromUri);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onResult(boolean success)
							{
								if (success)
								{
									cacheMap.setSaved(fromUri, false);
									cacheMap.setState(fromUri, CacheItem.CacheState.READY);
									sendDeleted(fromUri, path);
								}
								else
									sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						});

						task.execute(path);
						return true;
					}
					else
					{
						cacheMap.setSaved(fromUri, false);
						cacheMap.setState(fromUri, CacheItem.CacheState.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * These setters write to the current map and do nothing when none is set. getCacheItem returns
	 * CacheItem.empty() instead of null.
	 */
	public final void setProgress(String fromUri, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(fromUri, progress);
	}

	public final void setSaved(String fromUri, boolean saved)
	{
		if (cacheMap != null)
			cacheMap.setSaved(fromUri, saved);
	}

	public final void setStatus(String fromUri, CacheItem.CacheState status)
	{
		if (cacheMap != null)
			cacheMap.setState(fromUri, status);
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
	}

	/**
	 * Attached to each map made current in onCreate, selectCache and mergeCache. Each status
	 * change stamps lastChangeTime, so the next finishDownload or onDestroy saves the map. It then
	 * broadcasts STATUS_CHANGE with the enum name and notifies listener.
	 */
	private CacheServiceApi.StatusListener serviceListener = new CacheServiceApi.StatusListener()
	{
		@Override
		public final void setStatus(String fromUri, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent responseIntent = new Intent();
			responseIntent.setAction("com.dravelia.lagubts.kumpulanlagubtsoffline.AudioCache.broadcast.STATUS_CHANGE");
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.STATUS", status.name());
			responseIntent.putExtra("com.dravelia.lagubts.kumpulanlagubtsoffline.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(responseIntent);

			if (listener != null)
				listener.setStatus(fromUri, status);
		}
	};

	/**
	 * Reports deletions a map performs: success becomes a DELETED broadcast, and failure an ERROR
	 * whose message includes the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDelete(String fromUri, String path, boolean success)
		{
			if (success)
				sendDeleted(fromUri, path);
			else
				sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * This field must stay declared after mapListener. Field initializers run in textual order, so
	 * an earlier position would pass a null listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

}
