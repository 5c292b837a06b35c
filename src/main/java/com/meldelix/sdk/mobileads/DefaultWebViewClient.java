package com.meldelix.sdk.mobileads;

import android.webkit.WebViewClient;

/**
 * The web view client that ad web views extend; it keeps WebViewClient's behaviour.
 */
class DefaultWebViewClient extends WebViewClient {
}
