/*
 * Reads the playback mode from the default shared preferences.
 */
package com.obvavik.sayyedmetwali;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        // Falls back to STREAM when unset; a stored string must be the exact name of a
        // PlaybackMode constant for valueOf.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
