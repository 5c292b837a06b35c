/*
 * Shows an image creative. It fills an HTML template from the app's assets with the line item's
 * payload URL and loads the page into a WebAdView. The attached web view client reports only the
 * first page finish or error to the creative delegate, and turns navigations to the bridge scheme
 * into clicks. showAd hands the loaded view to a container, and onAdVisible and onAdHidden resume
 * and pause it. destroyAd detaches and destroys the view before the base class cleans up, and
 * validateAd also requires the payload to be a valid URL.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

@SuppressWarnings({"ClassVariableNamingConvention"})
class ImageCreativeAdapter extends BaseCreativeAdapter {
    @SuppressWarnings(value = "StaticVariableName")
    enum PlacementType {
        Banner, Interstitial,
    }

    interface Bridge {
        /**
         * Custom scheme the page uses to signal commands; shouldOverrideUrlLoading intercepts any
         * URL that begins with it.
         */
        String SCHEME = "zyngaads";

        enum Command {
            REDIRECT("redirect");

            final String mCommand;
            final String mCommandUrl;

            Command(final String command) {
                mCommand = command;
                // Full URL form of the command; REDIRECT becomes SCHEME + "://redirect", which
                // getHTMLData puts into the template as the redirect link.
                mCommandUrl = SCHEME + "://" + command;
            }

            boolean matches(String check) {
                // Exact, case-sensitive match against the host parsed from an intercepted URL; a
                // null host gives false.
                return mCommand.equals(check);
            }
        }
    }

    private final String TOP = "top";
    private final String CENTER = "center";
    private final PlacementType mPlacementType;

    private WebAdView mWebView;
    // Ensures the delegate hears about the load at most once; after the first page finish or
    // error, later ones are not reported.
    private boolean mFirstLoad = true;

    ImageCreativeAdapter(final LineItem lineItem,
                         final PlacementType placementType,
                         final CreativeAdapterDelegate delegate,
                         final AdReportService adReportService) {
        super(lineItem, delegate, adReportService);

        mPlacementType = placementType;
    }

    @Override
    public void loadAd(final Context context) {
        mWebView = new WebAdView(context);
        mWebView.setWebViewClient(new ImageCreativeAdapterWebViewClient());
        // The page is given as a UTF-8 string with no base URL or history URL.
        mWebView.loadDataWithBaseURL(null, getHTMLData(context), "text/html", "UTF-8", null);
    }

    @Override
    public void cancelLoadAd() {

    }

    @Override
    public void resetCancelFlag() {

    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    @Override
    public void showAd(final AdContainer container) {
        // Assumes loadAd has already created mWebView; the container is kept in the base-class
        // field.
        mContainer = container;
        mContainer.showAd(mWebView);
    }

    @Override
    public void destroyAd() {
        if (mWebView != null) {
            // The view is detached from its parent before it is destroyed, so no container keeps a
            // destroyed view.
            ViewGroup adParentView = (ViewGroup) mWebView.getParent();
            if (adParentView != null) {
                adParentView.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        // Base cleanup runs after the web view is gone, whether or not one existed.
        super.destroyAd();
    }

    @Override
    public void onAdVisible() {
        // WebView.onResume and onPause need API 11, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView != null) {
                mWebView.onResume();
            }
        }
    }

    @Override
    public void onAdHidden() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView != null) {
                mWebView.onPause();
            }
        }
    }

    @Override
    public AdValidation validateAd() {
        final AdValidation validation = super.validateAd();
        if (!validation.isValid()) {
            return validation;
        }
        // Reached only when the base checks pass; a bad URL sets an error message on the same
        // validation object, which is returned either way.
        if (!URLUtil.isValidUrl(mContent.getPayload())) {
            validation.errorMessage = "IMAGE payload is not a valid URL";
        }
        return validation;
    }

    @Override
    public View getContent() {
        return mWebView;
    }

    private String getHTMLData(final Context context) {
        String content = ZMobileAdUtils.readAssetTextFile(context, "format.html");

        // Interstitials are centred vertically, and banners sit at the top.
        String verticalPosition = mPlacementType == PlacementType.Interstitial ? CENTER : TOP;

        // Each placeholder is replaced by the value at the same index in the second array.
        CharSequence output = TextUtils.replace(
                content,
                new String[] {
                        "%%IMAGE_URL%%",
                        "%%REDIRECT_URL%%",
                        "%%VERTICAL_POSITION%%"
                },
                new String[] {
                        mContent.getPayload(),
                        Bridge.Command.REDIRECT.mCommandUrl,
                        verticalPosition
                });
        return output.toString();
    }

    private class ImageCreativeAdapterWebViewClient extends DefaultWebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Only the first finish is reported, and only when a delegate is set.
            if (mFirstLoad) {
                if (mDelegate != null) {
                    mDelegate.onLoadedAd(ImageCreativeAdapter.this);
                }
            }
            mFirstLoad = false;
        }

        @Override
        public void onReceivedError(final WebView view,
                                    final int errorCode,
                                    final String description,
                                    final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (mFirstLoad) {
                if (mDelegate != null) {
                    // Failure is reported with the web view's error description, under the same
                    // first-load rule as success.
                    mDelegate.onFailedToLoadAd(ImageCreativeAdapter.this, description);
                }
            }

            mFirstLoad = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A URL beginning with the scheme is always consumed, even with an unknown command, so
            // the web view never tries to load it; other URLs load normally.
            if (url != null && url.startsWith(Bridge.SCHEME)) {
                String command = Uri.parse(url).getHost();
                if (Bridge.Command.REDIRECT.matches(command)) {
                    doClick();
                }
                return true;
            }
            return false;
        }
    }
}
