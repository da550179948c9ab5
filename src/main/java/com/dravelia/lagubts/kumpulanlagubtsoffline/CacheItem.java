/*
 * Records one track's cache entry: its downloaded file, whether the file is kept, its CacheState
 * and a saved progress value. The copy constructor copies all four fields, so a copy can change
 * without affecting the original, and empty() returns a new NONE entry on each call.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

/**
 * One entry of an AudioCacheMap: where a track's download lives and what state it is in.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/**
	 * Full path of the downloaded file, or "" while there is none.
	 */
	public String filename = "";
	/**
	 * True while the downloaded file is kept in the cache.
	 */
	public boolean saved;
	public CacheState status = CacheState.NONE;
	/**
	 * Saved playback progress of the track.
	 */
	public int progress;

	public CacheItem()
	{
	}

	CacheItem(CacheItem other)
	{
		filename = other.filename;
		saved = other.saved;
		status = other.status;
		progress = other.progress;
	}

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
