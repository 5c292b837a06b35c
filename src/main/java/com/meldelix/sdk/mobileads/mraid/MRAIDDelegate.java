/*
 * The web view calls onLoaded or onFailedToLoad at most once, and getSupportedFeatures each time
 * content is loaded. All other methods come from MRAIDBridge as the page's commands arrive. Every
 * call except reportAdConsent and showFacebookRequestDialog names the web view it concerns, so one
 * delegate can serve several views.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.view.View;

import java.util.Map;

import org.json.JSONObject;

/**
 * What an {@link MRAIDWebView} tells its owner: whether the creative loaded, and each command the
 * page sends through {@link MRAIDBridge}. The methods that return a boolean answer whether the
 * request was handled.
 */
public interface MRAIDDelegate {

    /**
     * Handed with a playVideo request. The bridge passes null: nothing reports back to the page.
     */
    interface PlayVideoCallback {
    }

    /**
     * Handed with a showFacebookRequestDialog request. The bridge passes null: nothing reports
     * back to the page.
     */
    interface FacebookRequestDialogCallback {
    }

    /**
     * Called for the first page finish only when no error came before it; afterwards neither load
     * callback fires again.
     */
    void onLoaded(MRAIDWebView mraidWebView);

    void onFailedToLoad(MRAIDWebView mraidWebView);

    /**
     * The features the page's mraid.supports() answers for.
     */
    MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mraidWebView);

    void useCustomClose(MRAIDWebView mraidWebView, boolean useCustomClose);

    void close(MRAIDWebView mraidWebView);

    void openMRAID(MRAIDWebView mraidWebView, String url);

    void openURL(MRAIDWebView mraidWebView, String url);

    /**
     * length is the page's parsed integer; the bridge drops the command when it is missing or not
     * a number.
     */
    void toast(MRAIDWebView mraidWebView, String text, int length);

    void credit(MRAIDWebView mraidWebView, String commerceId, String currencyId);

    void proceed(MRAIDWebView mraidWebView);

    boolean playVideo(MRAIDWebView mraidWebView, String videoUrl, PlayVideoCallback playVideoCallback);

    void reportAdConsent(JSONObject consent);

    boolean showView(MRAIDWebView mraidWebView, View view);

    void hideView(MRAIDWebView mraidWebView, View view);

    /**
     * options is the page's parsed JSON, or an empty object when the page sent none.
     */
    boolean resize(MRAIDWebView mraidWebView, JSONObject options, MRAIDBridge bridge);

    boolean expand(MRAIDWebView mraidWebView);

    void collapse(MRAIDWebView mraidWebView);

    void report(MRAIDWebView mraidWebView, String event, JSONObject params);

    boolean showFacebookRequestDialog(Map<String, String> params, FacebookRequestDialogCallback callback);
}
