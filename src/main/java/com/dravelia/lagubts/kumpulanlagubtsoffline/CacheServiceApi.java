/*
 * Declares how callers start a download into the cache, either in a short form or with overwrite,
 * autoplay and an autoplay PendingIntent. It also declares a listener that is told of each status
 * change.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.PendingIntent;

/**
 * What the cache service offers its callers: starting downloads into the cache.
 */
public interface CacheServiceApi
{
	boolean downloadSimple(String fromUri);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	/**
	 * Told of every status change of a cache entry.
	 */
	interface StatusListener
	{
		void setStatus(String fromUri, CacheItem.CacheState status);
	}
}
