/*
 * Both setters go through save, each with its own key in one private preferences file, so each
 * kind holds only its latest details, stored as their JSON text.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * Keeps the details of the last banner and the last full-screen ad shown in SharedPreferences.
 */
class DefaultAdLocalStorage {
    static final String PREFERENCES_NAME = "MeldelixAdLocalStorage";
    static final String LAST_BANNER_KEY = "lastBannerAdImpressionDetails";
    static final String LAST_FULL_SCREEN_KEY = "lastFullScreenAdImpressionDetails";

    static void setLastBannerAdImpressionDetails(Context context, AdImpressionDetails details) {
        save(context, LAST_BANNER_KEY, details);
    }

    static void setLastFullScreenAdImpressionDetails(Context context, AdImpressionDetails details) {
        save(context, LAST_FULL_SCREEN_KEY, details);
    }

    private static void save(Context context, String key, AdImpressionDetails details) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so the caller is not blocked. A null details throws before anything is written.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(key, details.toJSON().toString())
                .apply();
    }
}
