/*
 * Holds one reading of a stream's seven figures in fields that never change after construction.
 * StreamMetadataTask builds one from the server's page, or hands out the single shared EMPTY
 * instance when the fetch or the parse fails, so a reader checks for that instance before using
 * the figures.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

/**
 * A live stream's figures as its server reports them. A status of 0 means the source is
 * offline.
 */
public class StreamMetadata {
    /**
     * Stands for "no figures"; the activity tells it apart by identity, so there is one.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    public StreamMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
                          int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Returns the same object on every call, so callers can test for it with ==; a new all-zero
     * instance would not compare equal.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing; empty when the server names none.
     */
    public String getSongTitle() {
        return this.songTitle;
    }
}
