/*
 * Reads audio tags from a bundled asset on the AsyncTask pool, then hands the tags, or null, to
 * the listener on the main thread.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. The asset is one stretch of the app's package file, so the
 * retriever is given its offset and length; the descriptor is closed here.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioMetadata> {
    private final MetadataTaskListener listener;

    public AssetMetadataTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return AudioMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A track the retriever can't read is shown without tags.
            return null;
        } finally {
            // The retriever is released and the descriptor closed on success and failure alike. An
            // IOException from closing is dropped, so the result stays as it was.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        // Runs on the main thread; null means the track could not be read.
        this.listener.onMetadataLoaded(metadata);
    }
}
