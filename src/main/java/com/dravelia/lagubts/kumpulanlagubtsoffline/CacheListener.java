package com.dravelia.lagubts.kumpulanlagubtsoffline;

/**
 * Something told about changes in the audio cache. Audio455533 keeps one as a field and drops it
 * when the cache service disconnects; nothing sends it events yet.
 */
public interface CacheListener {
}
