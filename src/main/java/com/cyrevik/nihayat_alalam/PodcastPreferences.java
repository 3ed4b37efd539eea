/*
 * Reads the player type from the app's default shared preferences.
 */
package com.cyrevik.nihayat_alalam;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings the screens read when they bind the audio service. */
public class PodcastPreferences {

    /** The player type named in the app's default preferences; STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // The stored name must be a PlayerType constant; any other string makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
