package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view an HTML creative is shown in.
 */
class WebAdView extends WebView {

    WebAdView(Context context) {
        super(context);
    }
}
