/*
 * The callback through which the metadata tasks, such as FileMetadataTask, deliver their result.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

/**
 * Called on the main thread with the track's tags, or null when it has none or can't be read.
 */
public interface MetadataTaskListener {
    void onMetadataLoaded(AudioMetadata metadata);
}
