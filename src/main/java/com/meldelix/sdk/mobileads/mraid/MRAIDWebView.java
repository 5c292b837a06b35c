/*
 * Builds a JavaScript-enabled web view whose client and bridge are wired in the constructor, so
 * loadContent can be called right away. loadContent fills mraid.js with the placement type and
 * feature list and splices it into the creative's HTML. The client's mFirstLoad flag, shared by
 * page finish and error, lets the delegate hear at most one load outcome, and its URL hook sends
 * page commands to the bridge.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Locale;

/**
 * Shows an MRAID creative: its HTML is loaded with the mraid.js asset injected, the first page finish or
 * error is told to the {@link MRAIDDelegate}, and every mraid:// URL the page navigates to goes to
 * the {@link MRAIDBridge} instead of loading.
 */
public class MRAIDWebView extends WebView {
    private static final String LOG_TAG = MRAIDWebView.class.getSimpleName();
    private static final String HEAD_TAG = "<head>";

    public enum PlacementType {
        Inline, Interstitial,
    }

    private final PlacementType mPlacementType;
    private final MRAIDDelegate mDelegate;
    private final MRAIDBridge mBridge;
    /**
     * True until the first page finish or error; it is never set back, so a later load in the same
     * view reports nothing.
     */
    private boolean mFirstLoad = true;

    public MRAIDWebView(final Context context, final PlacementType placementType, final MRAIDDelegate delegate) {
        super(context);
        mPlacementType = placementType;
        mDelegate = delegate;
        // The bridge keeps this view and hands it to every delegate call, so the view passes
        // itself here.
        mBridge = new MRAIDBridge(this, delegate);

        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new MRAIDWebViewClient());
    }

    /**
     * Loads the creative with mraid.js injected. The script's placeholders take the
     * placement type ("inline" or "interstitial") and the delegate's supported features.
     */
    public void loadContent(final MRAIDContent content) {
        final String script = ZMobileAdUtils.readAssetTextFile(getContext(), "mraid.js");
        final CharSequence mraidScript = TextUtils.replace(
                script,
                new String[] {
                        "%%PLACEMENT_TYPE%%",
                        "%%SUPPORTED_FEATURES%%"
                },
                new String[] {
                        mPlacementType.name().toLowerCase(Locale.US),
                        mDelegate.getSupportedFeatures(this).toJSON().toString()
                });

        // The script goes right after <head> when the page has one, so a leading doctype stays
        // first; otherwise it goes in front of the page.
        final String html = content.getHTML();
        final String scriptTag = "<script>" + mraidScript + "</script>";
        // The search is case-sensitive and matches only a bare <head>. For example, "<!DOCTYPE
        // html><html><head>" gives head 21 and headEnd 27, while "<HEAD>" or "<head lang=en>" is
        // not found and gives headEnd 0.
        final int head = html.indexOf(HEAD_TAG);
        final int headEnd = head < 0 ? 0 : head + HEAD_TAG.length();
        loadDataWithBaseURL(null, html.substring(0, headEnd) + scriptTag + html.substring(headEnd),
                "text/html", "UTF-8", null);
    }

    private class MRAIDWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Only the first page finish or error is told to the delegate.
            if (mFirstLoad) {
                mDelegate.onLoaded(MRAIDWebView.this);
            }
            mFirstLoad = false;
        }

        @Override
        public void onReceivedError(final WebView view,
                                    final int errorCode,
                                    final String description,
                                    final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            AdLog.e(LOG_TAG, "onReceivedError " + errorCode + ": " + description);

            // An error after the page already finished is logged but changes nothing, as
            // mFirstLoad is then false.
            if (mFirstLoad) {
                mDelegate.onFailedToLoad(MRAIDWebView.this);
            }
            mFirstLoad = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return mBridge.handleUrl(url);
        }
    }
}
