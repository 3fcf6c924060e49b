/*
 * Maps a screen's position in the activity_000_classes array to its title string, looked up by
 * name at run time, with the app name as the fallback.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {}

    /**
     * The title string named after the activity at index in activity_000_classes, for example
     * Audio354673_activity_title. An unknown index gives the app's name.
     */
    public static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // getIdentifier returns 0 when no string has that name, and that case falls through to
            // the app name.
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
