/*
 * Shows an MRAID web creative through the creative-adapter contract. loadAd builds the web view
 * and loads the HTML, and the web view answers through the MRAIDDelegate callbacks. showAd hands
 * the view to a container. Load results, clicks, credits, resizes, collapses and proceed requests
 * go to the CreativeAdapterDelegate, and every delegate call is skipped when it is null. Features
 * that are not supported return false to the page. useCustomClose and onCloseAllowedChanged share
 * mUseCustomClose, which decides whether the container's close button may appear.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a Rich (MRAID) creative in an {@link MRAIDWebView} built from the content payload, which
 * holds the creative's HTML. The page's commands reach the slot through its
 * {@link CreativeAdapterDelegate}; the ones nothing in the SDK handles do nothing.
 */
public class MRAIDCreativeAdapter extends BaseCreativeAdapter implements MRAIDDelegate {

    /**
     * Fixed at construction and passed to the web view, so one adapter serves a single placement
     * type.
     */
    private final MRAIDWebView.PlacementType mPlacementType;

    /**
     * Null before loadAd and after destroyAd. getContent returns null in those windows, and the
     * visibility hooks check for it.
     */
    private MRAIDWebView mWebView;
    // Set by the page's useCustomClose: the creative draws its own close control.
    private boolean mUseCustomClose = false;

    MRAIDCreativeAdapter(final LineItem lineItem,
                         final MRAIDWebView.PlacementType placementType,
                         final CreativeAdapterDelegate delegate,
                         final AdReportService adReportService) {
        super(lineItem, delegate, adReportService);

        mPlacementType = placementType;
    }

    /**
     * False here; MRAIDInternalCreativeAdapter turns internal features on.
     */
    protected boolean supportsInternalFeatures() {
        return false;
    }

    /**
     * Null here; MRAIDInternalCreativeAdapter hands on the one it was given.
     */
    protected FacebookDelegate getFacebookDelegate() {
        return null;
    }

    @Override
    public void loadAd(final Context context) {
        mWebView = new MRAIDWebView(context, mPlacementType, this);
        // The load result comes back through onLoaded or onFailedToLoad, not through this method.
        mWebView.loadContent(new MRAIDContent(mContent.getPayload()));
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
        // The container is kept so that onCloseAllowedChanged and the close handling can reach it
        // later.
        mContainer = container;
        mContainer.showAd(mWebView);
    }

    @Override
    public void destroyAd() {
        // Same as ImageCreativeAdapter: detach, destroy, and make a repeated call a no-op.
        if (mWebView != null) {
            ViewGroup adParentView = (ViewGroup) mWebView.getParent();
            if (adParentView != null) {
                adParentView.removeView(mWebView);
            }
            // Child views are cleared only after the web view has been taken off its parent, and
            // destroy() comes last.
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.destroyAd();
    }

    @Override
    public void onAdVisible() {
        // The web view is paused and resumed along with the container's hidden and visible events,
        // so the page does not keep running while the ad is off screen.
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onAdHidden() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public View getContent() {
        return mWebView;
    }

    /**
     * While the creative uses its own close control, the container's button stays hidden.
     */
    @Override
    public void onCloseAllowedChanged() {
        // Example: the page calls useCustomClose(true), so mUseCustomClose is true and the button
        // stays hidden even when closing is allowed. A later useCustomClose(false) hands the
        // decision back to the base class.
        if (mUseCustomClose) {
            if (mContainer != null) {
                mContainer.hideCloseButton();
            }
        } else {
            super.onCloseAllowedChanged();
        }
    }

    // MRAIDDelegate

    @Override
    public void onLoaded(final MRAIDWebView mraidWebView) {
        if (mDelegate != null) {
            mDelegate.onLoadedAd(this);
        }
    }

    @Override
    public void onFailedToLoad(final MRAIDWebView mraidWebView) {
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(this, "MRAID creative failed to load");
        }
    }

    @Override
    public MRAIDSupportedFeatures getSupportedFeatures(final MRAIDWebView mraidWebView) {
        // The features are built from the web view's context each time the page asks.
        return new MRAIDSupportedFeatures(mraidWebView.getContext());
    }

    /**
     * Hides the container's close button, or shows it again when closing is allowed.
     */
    @Override
    public void useCustomClose(final MRAIDWebView mraidWebView, final boolean useCustomClose) {
        mUseCustomClose = useCustomClose;
        onCloseAllowedChanged();
    }

    @Override
    public void close(final MRAIDWebView mraidWebView) {
        // The page's close is routed through the inherited requestClose rather than closing the
        // container directly.
        requestClose();
    }

    @Override
    public void openMRAID(final MRAIDWebView mraidWebView, final String url) {
    }

    /**
     * A click: opens the line item's redirect URL and reports the click.
     */
    @Override
    public void openURL(final MRAIDWebView mraidWebView, final String url) {
        // The url argument is not used; the click target comes from the line item.
        doClick();
    }

    @Override
    public void toast(final MRAIDWebView mraidWebView, final String text, final int length) {
    }

    /**
     * The reward itself comes from the line item, so the ids are not used.
     */
    @Override
    public void credit(final MRAIDWebView mraidWebView, final String commerceId, final String currencyId) {
        if (mDelegate != null) {
            mDelegate.onIncentivizedAdCredit();
        }
    }

    @Override
    public void proceed(final MRAIDWebView mraidWebView) {
        if (mDelegate != null) {
            mDelegate.handleSerialW2EProceed();
        }
    }

    @Override
    public boolean playVideo(final MRAIDWebView mraidWebView, final String videoUrl,
                             final PlayVideoCallback playVideoCallback) {
        // Returning false reports the video request as not handled here.
        return false;
    }

    @Override
    public void reportAdConsent(final JSONObject consent) {
    }

    @Override
    public boolean showView(final MRAIDWebView mraidWebView, final View view) {
        return false;
    }

    @Override
    public void hideView(final MRAIDWebView mraidWebView, final View view) {
    }

    /**
     * Handled by telling the slot (a banner stops rotating); the view's size is left to its
     * container.
     */
    @Override
    public boolean resize(final MRAIDWebView mraidWebView, final JSONObject options, final MRAIDBridge bridge) {
        // Returns true whether or not a delegate is set, so the page always sees the resize as
        // accepted.
        if (mDelegate != null) {
            mDelegate.onAdResized();
        }
        return true;
    }

    @Override
    public boolean expand(final MRAIDWebView mraidWebView) {
        // Expand is refused, while collapse is still forwarded to the slot.
        return false;
    }

    @Override
    public void collapse(final MRAIDWebView mraidWebView) {
        if (mDelegate != null) {
            mDelegate.onAdCollapsed();
        }
    }

    @Override
    public void report(final MRAIDWebView mraidWebView, final String event, final JSONObject params) {
    }

    /**
     * FacebookDelegate has no request-dialog call, so the request is not handled.
     */
    @Override
    public boolean showFacebookRequestDialog(final Map<String, String> params,
                                             final FacebookRequestDialogCallback callback) {
        return false;
    }
}
