/*
 * Runs rewarded interstitial ads on top of the interstitial load and display flow: it builds a
 * creative adapter for each line item by creative type, forwards lifecycle callbacks to an
 * optional RewardedAdDelegate, and reports prompt, surface and unavailability events through the
 * report service. The current result in mAdResult is shared by every reporting and query method,
 * so each one does nothing or returns null while no result is present. The delegate set through
 * setDelegate receives every notification until destroy clears it, unless destruction is deferred.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link RewardedController} allows clients to display reward based advertising interstitial
 * ads in their apps.
 */
public class RewardedController extends InterstitialController implements RewardedAd, SelectAdsListener {

    private static final String LOG_TAG = RewardedController.class.getSimpleName();

    /**
     * Client callback target; while it is null every notifyDelegate method and onClickedAd only
     * skip their work, so no callbacks are lost with an error.
     */
    private RewardedAdDelegate mAdDelegate;

    public RewardedController(Context context, RewardedControllerParameters parameters) {
        super(context, parameters);
    }

    @Override
    protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
        // Rewarded placements use their own retry flag from the configuration rather than the
        // generic interstitial one.
        return configuration.shouldRetryRewardedLoad();
    }

    @Override
    CreativeAdapter createCreativeAdapter(final LineItem ad) {

        // Every branch that cannot build an adapter falls through to the shared error log and null
        // return at the end.
        switch (ad.getAdCreativeType()) {

            case Image:
                return new ImageCreativeAdapter(ad, ImageCreativeAdapter.PlacementType.Interstitial,
                    RewardedController.this, getReportService());

            case Rich:

                // Line items with internal feature access get the internal MRAID adapter; all
                // other rich creatives use the standard MRAID adapter.
                if (ad.hasInternalFeaturesAccess())
                    return new MRAIDInternalCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial,
                            RewardedController.this, null, getReportService());

                return new MRAIDCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial,
                        RewardedController.this, getReportService());

            case Video:

                return new VideoCreativeAdapter(ad, RewardedController.this, getReportService());

            case ThirdParty:

                final String provider = ad.getProviderId();

                if (provider == null) {
                    AdLog.e(LOG_TAG, "createCreativeAdapter provider is null.");
                    return null;
                }

                // The factory is only loaded when the provider is the active mediator
                Class creativeAdapterFactoryClass = null;
                // A third-party factory is loaded only when the line item's provider string equals
                // the active mediator type, and only for MOPUB or GAM. For example, provider "GAM"
                // while the mediator is MOPUB leaves the class null and logs the error below.
                if (MeldelixAdsManager.getInstance() != null &&
                        MeldelixAdsManager.getInstance().getMediatorType() != null) {
                    if (provider.equals(MeldelixAdsManager.getInstance().getMediatorType().toString())) {
                        if (provider.equals(MediatorType.MOPUB.toString())) {
                            creativeAdapterFactoryClass =
                                    ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory");
                        } else if (provider.equals(MediatorType.GAM.toString())) {
                            creativeAdapterFactoryClass =
                                    ReflectionClass.load("com.meldelix.sdk.mobileads.gamintegration.GAMCreativeAdapterFactory");
                        }
                    }
                }

                if (creativeAdapterFactoryClass != null) {
                    // The factory receives everything it needs in one map keyed by these string
                    // names, so it is never handed the controller's internals directly.
                    Map parameterMap = new HashMap();
                    parameterMap.put("CreativeAdapterFactoryAppID", mAppId);
                    parameterMap.put("CreativeAdapterFactoryAd", ad);
                    parameterMap.put("CreativeAdapterFactoryDelegate", RewardedController.this);
                    parameterMap.put("CreativeAdapterFactoryReportService", getReportService());
                    parameterMap.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
                    parameterMap.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
                    parameterMap.put("CreativeAdapterFactoryClientConfigOptions", getClientConfigOptions());
                    try {
                        // The null receiver means the factory's instantiate(CreativeAdapterType,
                        // Map) is called as a static method, with the rewarded adapter type
                        // selected.
                        Object creativeAdapterObject = new ReflectionMethod(creativeAdapterFactoryClass,
                                "instantiate", CreativeAdapterType.class, Map.class)
                                .invokeObject(null, CreativeAdapterType.CreativeRewardedAdapter, parameterMap);
                        // instanceof is also false for a null result, so a factory that returns
                        // null is logged here and ends in the null return below.
                        if (creativeAdapterObject instanceof CreativeAdapter) {
                            return (CreativeAdapter) creativeAdapterObject;
                        } else {
                            AdLog.e(LOG_TAG, "CreativeAdapterObject loaded through reflection is not an instance of CreativeAdapter. (Likely null)");
                        }
                    } catch (NoSuchMethodException ex) {
                        AdLog.e(LOG_TAG, "Failed to perform reflection inside createCreativeAdapter with message: " + ex.toString());
                    }
                } else {
                    AdLog.e(LOG_TAG, "CreativeAdapterFactoryClass loaded through reflection is null.");
                }
                // A failed third-party path logs twice: once with the specific cause above and
                // once with the generic message below.
                break;

            default:
                break;
        }

        AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
        return null;
    }

    @Override
    public void destroy() {
        super.destroy();
        // When destruction is deferred the delegate is kept, so callbacks that arrive before the
        // deferred teardown still reach the client.
        if (!mDestroyDeferred)
            mAdDelegate = null;
    }

    @Override
    protected boolean shouldShowAd() {
        // Rewarded ads never veto display at this step.
        return true;
    }

    @Override
    public void didNotOfferAd() {

        // Once an ad has been displayed the offer was made, so no unavailable or unfulfilled
        // status is reported.
        if (getDisplayState() == Interstitial.DisplayState.DISPLAYED_AD) {
            return;
        }

        // Computed before the branch but used only when a result exists; the no-ad report passes
        // null instead.
        final String impressionId = getImpressionId(mAdResult, getRequestId());

        // No Ad case. Report the unavailable reward status.
        if (mAdResult == null)
            getReportService().reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);
        // Report unfulfillment reason if available.
        else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask))
            getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
        // Report the generic unavailable status.
        else {
            getReportService().reportUnavailable(
                    getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
        }
    }

    // * RewardedAd implementation *

    @Override
    public void didPrompt() {
        // The no-argument variants pass a null location, which the debug log prints as 'null'.
        didPrompt(null);
    }

    @Override
    public void didPrompt(String param) {
        AdLog.d(LOG_TAG, String.format("didPrompt at '%s'", param));
        // Without a loaded result the prompt is only logged, not reported; the same holds for the
        // other prompt and surface events.
        if (mAdResult != null) getReportService().reportPrompted(mAdResult.ad, param);
    }

    @Override
    public void didPromptAccept() {
        didPromptAccept(null);
    }

    @Override
    public void didPromptAccept(String param) {
        AdLog.d(LOG_TAG, String.format("didPromptAccept at '%s'", param));
        if (mAdResult != null) getReportService().reportPromptAccept(mAdResult.ad, param);
    }

    @Override
    public void didSurface() {
        didSurface(null);
    }

    @Override
    public void didSurface(String param) {
        AdLog.d(LOG_TAG, String.format("didSurface at '%s'", param));
        if (mAdResult != null) getReportService().reportSurfaced(mAdResult.ad, param);
    }

    @Override
    public void didSurfaceClick() {
        didSurfaceClick(null);
    }

    @Override
    public void didSurfaceClick(String param) {
        AdLog.d(LOG_TAG, String.format("didSurfaceClick at '%s'", param));
        if (mAdResult != null) getReportService().reportSurfaceClick(mAdResult.ad, param);
    }

    @Override
    public boolean isAvailable() {
        // Availability depends only on the load state being AD_READY, not on whether an ad is
        // currently showing.
        return (getLoadState() == Interstitial.LoadState.AD_READY);
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateDismissedAd");
            mAdDelegate.onDismissedAd(RewardedController.this);
        }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateDisplayedAd");
            mAdDelegate.onDisplayedAd(RewardedController.this);
        }
    }

    void notifyDelegateExpiredAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateExpiredAd");
            mAdDelegate.onExpiredAd(RewardedController.this);
        }
    }

    @Override
    void notifyDelegateFailedMemoryThreshold(final String action) {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateFailedMemoryThreshold");
            // This callback identifies the placement by slot and surface name instead of passing
            // the controller.
            mAdDelegate.onFailedMemoryThreshold(action, getAdSlotName(), mSurfaceName);
        }
    }

    @Override
    void notifyDelegateFailedToDisplayAd(boolean continued) {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateFailedToDisplayAd");
            mAdDelegate.onFailedToDisplayAd(RewardedController.this);
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateFailedToLoadAd");
            // A failed load reports only the slot name, since there may be no ad to refer to.
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateLoadedAd");
            mAdDelegate.onLoadedAd(RewardedController.this);
        }
    }

    @Override
    public String offerImageUrl() {

        if (mAdResult == null) {
            return null;
        }

        final LineItem ad = mAdResult.ad;

        // Contents are scanned in order and the first non-null BRANDED_ASSET with a non-empty
        // payload wins; for contents [other, branded "", branded "x"] the result is "x". When the
        // ad is not ready, the result is null.
        if (ad != null && isAvailable()) {
            for (AdContent content : ad.getAdContents()) {
                if (content != null &&
                        content.getContentClass() == AdContent.ContentClass.BRANDED_ASSET &&
                        !TextUtils.isEmpty(content.getPayload())) {
                    return content.getPayload();
                }
            }
        }

        return null;
    }

    @Override
    public void onClickedAd(CreativeAdapter adapter) {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "onClickedAd");
            mAdDelegate.onClickedAd(RewardedController.this);
        }
    }

    @Override
    public IncentivizedReward reward() {
        // Returns null when no result or no line item is present, so callers must handle a missing
        // reward.
        if (mAdResult != null) {
            final LineItem ad = mAdResult.ad;
            if (ad != null) {
                return ad.getIncentivizedReward();
            }
        }

        return null;
    }

    @Override
    public void setDelegate(RewardedAdDelegate adDelegate) {
        // Replaces any previous delegate; passing null stops all further callbacks.
        mAdDelegate = adDelegate;
    }

}
