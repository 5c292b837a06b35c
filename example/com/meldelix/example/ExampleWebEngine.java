/*
 * A Robolectric shadow for WebView that finishes content loaded through loadDataWithBaseURL. After
 * the base shadow records the load, a post to the main looper calls the client's onPageFinished
 * with the real WebView. The client is read when the post runs, so a client set after the load
 * still hears it.
 */
package com.meldelix.example;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web engine under Robolectric, whose WebView renders nothing: a page loaded into a web
 * view finishes on the main looper, so its WebViewClient hears onPageFinished as on a device.
 */
@Implements(WebView.class)
public class ExampleWebEngine extends ShadowWebView {
    /**
     * Robolectric injects the WebView this shadow belongs to, and that object is what
     * onPageFinished receives.
     */
    @RealObject
    private WebView mWebView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // A null base URL is reported to the client as about:blank.
        final String url = baseUrl == null ? "about:blank" : baseUrl;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no client set by the time the post runs, the load finishes silently.
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageFinished(mWebView, url);
                }
            }
        });
    }
}
