/*
 * Reads the player type kept in the app's private shared preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {}

    /** The player type stored under PLAYER_TYPE, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mimelio.kumpulansuaraadzanmp3.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
