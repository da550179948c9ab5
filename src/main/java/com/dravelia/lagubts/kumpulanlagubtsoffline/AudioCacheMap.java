/*
 * Holds each track URI's cache state (path, saved flag, download state and progress) and reads or
 * writes it as a small versioned binary file in the app's files. Every access to items goes
 * through this object's lock. setState calls the status listener only after releasing the lock.
 * mergeFrom and write copy entries out first, so no lock is held during file work or while the
 * other map is locked.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by track URI. The methods lock the map, because the saver writes it on its
 * worker thread while the main thread changes it.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String fromUri, String path, boolean success);
	}

	/**
	 * Placeholder for "no map"; AudioCacheService replaces it with a real one.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Written first in a cache file, so a file of another layout is refused rather than misread.
	 */
	private static final int FILE_VERSION = 1;

	/**
	 * Keyed by track URI; every setter creates the entry on first use through itemFor.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * Not guarded by the lock, so setState reads it once into a local before the null check and
	 * the call.
	 */
	CacheServiceApi.StatusListener statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	/**
	 * Returns the entry itself, or an empty item when the URI has none.
	 */
	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// An unknown URI reads as NONE rather than null.
		return item != null ? item.status : CacheItem.CacheState.NONE;
	}

	public void setState(String fromUri, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			itemFor(fromUri).status = status;
		}

		// Called outside the lock; the listener broadcasts and may read the map again.
		CacheServiceApi.StatusListener listener = statusListener;
		if (listener != null)
			listener.setStatus(fromUri, status);
	}

	public synchronized void setSaved(String fromUri, boolean saved)
	{
		itemFor(fromUri).saved = saved;
	}

	public synchronized void setProgress(String fromUri, int progress)
	{
		itemFor(fromUri).progress = progress;
	}

	public synchronized boolean hasFile(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// Only setSaved(true) makes an entry count as having a file; a path alone is not enough.
		return item != null && item.saved;
	}

	/**
	 * Returns "" when the URI has no entry, so callers can always make a File of it.
	 */
	public synchronized String getPath(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return item != null ? item.filename : "";
	}

	public synchronized void setPath(String fromUri, String path)
	{
		itemFor(fromUri).filename = path;
	}

	/**
	 * A path in getDirectory() named after the file the URI points at.
	 */
	public String makePath(String fromUri)
	{
		// guessFileName takes the name from the URI's last segment, so .../songs/track.mp3 maps to
		// <music>/SongList/track.mp3. Two URIs that end in the same name share one path.
		return getDirectory() + "/" + URLUtil.guessFileName(fromUri, null, null);
	}

	/**
	 * The map has no Context, so the folder is a public one on external storage; its files count
	 * only while that storage is mounted.
	 */
	public String getDirectory()
	{
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// Nothing in the map affects it, so every map uses the same folder.
		return new File(music, "SongList").getAbsolutePath();
	}

	/**
	 * Takes copies of the entries of the other map that this one lacks; entries of this map win.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		// The other map's lock is released before this one is taken, so two maps merging into each
		// other cannot deadlock.
		synchronized (other)
		{
			otherItems = new HashMap<>(other.items);
		}

		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
			{
				if (!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), new CacheItem(entry.getValue()));
			}
		}
	}

	/**
	 * Callers must hold this map's lock.
	 */
	private CacheItem itemFor(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}

		return item;
	}

	/**
	 * Reads the map saved under the file name in the app's files. A missing file throws
	 * FileNotFoundException, which the loader reports apart from other errors.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			if (in.readInt() != FILE_VERSION)
				throw new IOException("Unknown cache file version: " + filename);

			// After the version come a count and then, for each entry, the URI, path, saved flag,
			// state name and progress. write() emits the same order, and a file that ends early
			// throws EOFException, which is an IOException.
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String fromUri = in.readUTF();
				CacheItem item = new CacheItem();
				item.filename = in.readUTF();
				item.saved = in.readBoolean();
				// States are stored by name, so reordering CacheState keeps old files readable,
				// while renaming a state makes them fail.
				item.status = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(fromUri, item);
			}
		}
		catch (IllegalArgumentException e)
		{
			// an unknown status name: the file is damaged
			throw new IOException(e);
		}

		return map;
	}

	/**
	 * Writes the map under the file name in the app's files, in the layout read() expects.
	 */
	void write(Context context, String filename) throws IOException
	{
		// Copies taken under the lock, so the main thread is not held up by the file.
		Map<String, CacheItem> snapshot = new HashMap<>();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				snapshot.put(entry.getKey(), new CacheItem(entry.getValue()));
		}

		// MODE_PRIVATE replaces any earlier file, so the file holds exactly this snapshot.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			out.writeInt(FILE_VERSION);
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.filename);
				out.writeBoolean(item.saved);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
	}
}
