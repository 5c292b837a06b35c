/*
 * Holds the creative's HTML unchanged for MRAIDWebView.loadContent, which splices the mraid.js
 * script into it.
 */
package com.meldelix.sdk.mobileads.mraid;

/**
 * The HTML of an MRAID creative, as the line item's content payload carries it.
 */
public class MRAIDContent {
    private final String mHTML;

    public MRAIDContent(final String html) {
        mHTML = html;
    }

    public String getHTML() {
        return mHTML;
    }
}
