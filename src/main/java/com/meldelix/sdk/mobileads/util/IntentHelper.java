/*
 * Starts a view activity for a URL and reports the outcome through a boolean instead of throwing.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens URLs outside the app.
 */
public class IntentHelper {
    private static final String LOG_TAG = IntentHelper.class.getSimpleName();

    /**
     * Opens the URL in the app that handles it, usually the browser.
     *
     * @return false when no activity handles the URL or it could not be started.
     */
    public static boolean launchBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK lets the call start an activity from a context that is not an
            // activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Could not open " + url, e);
            return false;
        }
    }
}
