package com.mimelio.kumpulansuaraadzanmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: it serves no ads and leaves the
 * ad layout empty.
 */
public final class AdHelper {
    private AdHelper() {}

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onRestart() {
    }
}
