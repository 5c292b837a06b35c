/*
 * Decodes a navigation URL from an MRAID page into a command name and query parameters, then calls
 * the matching delegate method with the owning web view. The command name is the URL's host part.
 * The web view builds the bridge, which keeps the view and the delegate for its whole life and
 * passes itself to resize. A bad number or JSON text in a parameter is caught and logged, so one
 * malformed request never stops later ones.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.net.Uri;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the mraid://command?name=value URLs that mraid.js navigates to into calls on the
 * {@link MRAIDDelegate}. Parameter values are URL-encoded; JSON parameters are JSON text.
 */
public class MRAIDBridge {
    private static final String LOG_TAG = MRAIDBridge.class.getSimpleName();
    static final String SCHEME = "mraid://";

    private final MRAIDWebView mWebView;
    private final MRAIDDelegate mDelegate;

    MRAIDBridge(final MRAIDWebView webView, final MRAIDDelegate delegate) {
        mWebView = webView;
        mDelegate = delegate;
    }

    /**
     * Runs the command of an mraid:// URL. The callback parameters of playVideo and
     * showFacebookRequestDialog are null, and the answers of the requests that return a boolean
     * are not sent back to the page. showView and hideView pass the web view itself.
     *
     * @return true when the URL is an mraid:// URL (it must not load), false for any other URL.
     */
    boolean handleUrl(final String url) {
        // Other URLs return false so the web view loads them itself.
        if (url == null || !url.startsWith(SCHEME)) {
            return false;
        }

        final Uri uri = Uri.parse(url);
        // String.valueOf turns a missing host into the text "null", which lands in the default
        // case instead of throwing in the switch.
        final String command = String.valueOf(uri.getHost());
        AdLog.d(LOG_TAG, "command " + command);

        try {
            switch (command) {
                case "close":
                    mDelegate.close(mWebView);
                    break;
                case "useCustomClose":
                    // Boolean.parseBoolean gives false for a missing or non-"true" value, so an
                    // absent parameter turns custom close off.
                    mDelegate.useCustomClose(mWebView, Boolean.parseBoolean(uri.getQueryParameter("useCustomClose")));
                    break;
                case "open":
                    mDelegate.openURL(mWebView, uri.getQueryParameter("url"));
                    break;
                case "openMRAID":
                    mDelegate.openMRAID(mWebView, uri.getQueryParameter("url"));
                    break;
                case "toast":
                    mDelegate.toast(mWebView, uri.getQueryParameter("text"),
                            Integer.parseInt(uri.getQueryParameter("length")));
                    break;
                case "credit":
                    mDelegate.credit(mWebView, uri.getQueryParameter("commerceId"), uri.getQueryParameter("currencyId"));
                    break;
                case "proceed":
                    mDelegate.proceed(mWebView);
                    break;
                case "playVideo":
                    mDelegate.playVideo(mWebView, uri.getQueryParameter("url"), null);
                    break;
                case "reportAdConsent":
                    mDelegate.reportAdConsent(getJSONParameter(uri, "consent"));
                    break;
                case "showView":
                    mDelegate.showView(mWebView, mWebView);
                    break;
                case "hideView":
                    mDelegate.hideView(mWebView, mWebView);
                    break;
                case "resize":
                    mDelegate.resize(mWebView, getJSONParameter(uri, "options"), this);
                    break;
                case "expand":
                    mDelegate.expand(mWebView);
                    break;
                case "collapse":
                    mDelegate.collapse(mWebView);
                    break;
                case "report":
                    mDelegate.report(mWebView, uri.getQueryParameter("event"),
                            getJSONParameter(uri, "params"));
                    break;
                case "showFacebookRequestDialog":
                    final Map<String, String> params = new HashMap<>();
                    // Each distinct name is taken once, and for a repeated name getQueryParameter
                    // keeps its first value.
                    for (String name : uri.getQueryParameterNames()) {
                        params.put(name, uri.getQueryParameter(name));
                    }
                    mDelegate.showFacebookRequestDialog(params, null);
                    break;
                default:
                    AdLog.w(LOG_TAG, "Unknown MRAID command " + command);
                    break;
            }
        } catch (JSONException | NumberFormatException e) {
            // A malformed parameter drops the command.
            AdLog.e(LOG_TAG, "Bad parameters for MRAID command " + url, e);
        }
        return true;
    }

    /**
     * A missing JSON parameter gives an empty object.
     */
    private static JSONObject getJSONParameter(final Uri uri, final String name) throws JSONException {
        // Text that is not a JSON object throws JSONException, which handleUrl catches.
        final String value = uri.getQueryParameter(name);
        return value == null ? new JSONObject() : new JSONObject(value);
    }
}
