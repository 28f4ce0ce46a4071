/*
 * Reads the player type the user chose from the default shared preferences and maps the stored
 * constant name back to a PlayerType.
 */
package com.callera.kendangkoplo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, read from the default shared preferences.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
