/*
 * Holds the artist, album and year tags taken from a track. read pulls the three keys from a
 * MediaMetadataRetriever that the caller has already prepared. It returns null only when all three
 * tags are missing, so a track with only some tags still gives an object, with null in the missing
 * fields.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags shown in the track info dialog. A tag the track lacks is null.
 */
public class AudioMetadata {
    public final String artist;
    public final String album;
    public final String year;

    public AudioMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set; null when none of them is there.
     */
    static AudioMetadata read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new AudioMetadata(artist, album, year);
    }
}
