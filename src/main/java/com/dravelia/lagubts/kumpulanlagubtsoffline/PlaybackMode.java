/*
 * A single-valued enum; PodcastPreferences always answers STREAM.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

/**
 * How tracks reach the player. STREAM plays each track from where it lives.
 */
public enum PlaybackMode {
    STREAM
}
