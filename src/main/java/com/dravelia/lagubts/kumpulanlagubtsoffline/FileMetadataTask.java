/*
 * Opens the first execute argument in a MediaMetadataRetriever on a background thread, converts it
 * with AudioMetadata.read, and passes the result, or null when it can't be read, to the listener
 * on the main thread.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track given by its path.
 */
public class FileMetadataTask extends MetadataTask<String, AudioMetadata> {
    private final MetadataTaskListener listener;

    public FileMetadataTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only paths[0] is used; setDataSource throws IllegalArgumentException, a
            // RuntimeException, when the path can't be opened.
            retriever.setDataSource(paths[0]);
            return AudioMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A missing or unreadable file is shown without tags.
            return null;
        } finally {
            try {
                // Runs on every way out of the try, so the retriever's native resources are freed
                // even when reading fails.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        this.listener.onMetadataLoaded(metadata);
    }
}
