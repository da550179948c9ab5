/*
 * One static lookup that ignores its context and always answers STREAM, so callers need no stored
 * preference.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app has no setting for this, so every track streams.
     */
    public static PlaybackMode getPlaybackMode(final Context context) {
        return PlaybackMode.STREAM;
    }
}
