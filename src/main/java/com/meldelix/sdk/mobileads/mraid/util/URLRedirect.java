/*
 * Keeps a URL from construction and opens it on each open call through IntentHelper.launchBrowser,
 * so failures come back as false, never as exceptions.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.IntentHelper;

/**
 * Opens a URL outside the app.
 */
public class URLRedirect {
    private final String mUri;

    public URLRedirect(final String uri) {
        mUri = uri;
    }

    /**
     * @return true when the URL was opened.
     */
    public boolean open(final Context context) {
        return IntentHelper.launchBrowser(context, mUri);
    }
}
