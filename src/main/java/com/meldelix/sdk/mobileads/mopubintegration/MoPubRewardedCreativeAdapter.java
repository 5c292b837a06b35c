package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.AdAdapter;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdManager;
import com.mopub.mobileads.MoPubRewardedAds;
import com.mopub.network.ImpressionData;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Creative adapter for ads served through the MoPub SDK rewarded ad flow.
 */
public class MoPubRewardedCreativeAdapter extends BaseMoPubCreativeAdapter {

    private static final String LOG_TAG = MoPubRewardedCreativeAdapter.class.getSimpleName();

    private static final String SN_ID = "snid";
    private static final String APP_ID = "appId";
    private static final String CLIENT_ID = "clientId";
    private static final String ZID = "zid";
    private static final String AD_SLOT_NAME = "adSlotName";
    private static final String LINE_ITEM_ID = "lineItemId";
    private static final String CREATIVE_ID = "creativeId";
    private static final String IMPRESSION_ID = "impressionId";
    private static final String SURFACE_NAME = "surfaceName";

    /**
     * True from the moment showDirectAd runs until a load failure or the close clears it. It
     * decides whether a load failure is reported as a display failure or as a load failure.
     */
    private boolean mIsPresenting = false;

    /**
     * When overrides are requested, these entries are merged over the targeting keywords and win
     * on any key collision.
     */
    private Map<String, String> keywordsOverrideMap = new HashMap<>();

    MoPubRewardedCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate,
                                 AdReportService reportService,
                                 AdTargetingParameters adTargetingParameters,
                                 AdConfiguration adConfiguration) {
        super(lineItem, delegate, reportService, adTargetingParameters, adConfiguration);
        // Registers this instance under its ad unit id so the listener manager can route rewarded
        // callbacks here. destroyAd removes the oldest entry for the same id, so a newer one stays.
        MoPubRewardedAdListenerManager.getInstance().setCreativeAdapterForAdUnitId(mContent.getVic(), this);
    }

    // MoPubRewardedAdsListener Callbacks

    /**
     * Called when the rewarded ad is completed; credits the user through the delegate.
     */
    public void onRewardedAdCompleted(final String adUnitId, MoPubReward reward) {
        AdLog.d(LOG_TAG, "onRewardedAdCompleted");
        if (mDelegate != null) {
            // The reward argument is not passed on, so every completion produces exactly one
            // credit call.
            mDelegate.onIncentivizedAdCredit();
        }
    }

    /**
     * Called when the rewarded ad fails to load. If a show was in progress this is reported
     * as a display failure, otherwise as a load failure.
     */
    public void onRewardedAdLoadFailure(final String adUnitId, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onRewardedAdLoadFailure, error code = " + errorCode);
        if (mDelegate != null) {
            // A load failure that arrives after showDirectAd is reported as a display failure, so
            // the show request still ends with an outcome.
            if (mIsPresenting) {
                mDelegate.onFailedToDisplayDirectAd(this);
                // Clearing the flag, as the close does, lets later load failures be reported as
                // load failures again.
                mIsPresenting = false;
            } else {
                mDelegate.onFailedToLoadAd(this, errorCode.name());
            }
        }
    }

    /**
     * Called when the rewarded ad fails to show; reported as a display failure.
     */
    public void onRewardedAdShowError(final String adUnitId, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onRewardedAdShowError");
        if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(this);
        }
    }

    /**
     * Called when the ad is loaded, but not yet displayed. Informs the delegate that the ad is ready.
     */
    public void onRewardedAdLoadSuccess(final String adUnitId) {
        AdLog.i(LOG_TAG, "onRewardedAdLoadSuccess");
        if (mDelegate != null) {
            mDelegate.onLoadedAd(this);
        }
    }

    /**
     * Called when the ad has started playing; informs the delegate that the ad is displayed.
     */
    public void onRewardedAdStarted(final String adUnitId) {
        AdLog.i(LOG_TAG, "onRewardedAdStarted");
        if (mDelegate != null) {
            mDelegate.onDisplayedDirectAd(this);
        }
    }

    /**
     * Called by MoPub SDK when the rewarded ad is closed and we should update our delegates appropriately
     */
    public void onRewardedAdClosed(final String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedAdClosed");
        mIsPresenting = false;
        if (mDelegate != null) {
            // The close request is sent first, then the closed notification, both to the same
            // delegate.
            mDelegate.onCreativeAdapterRequestClose(this);
            mDelegate.onDirectAdClosed(this);
        }
    }

    /**
     * Called by MoPub SDK when the rewarded ad is clicked; notifies the delegate and reports the click
     */
    public void onRewardedAdClicked(final String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedAdClicked");
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        // Click reporting runs even when there is no delegate.
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(
                mAd,
                getNetworkRequestID(),
                getNetworkType(),
                getAdGroupId());
    }

    @Override
    public void cancelLoadAd() {

    }

    /**
     * Unregisters this adapter from the listener manager before releasing resources
     */
    @Override
    public void destroyAd() {
        if (mContent != null) {
            MoPubRewardedAdListenerManager.getInstance().removeCreativeAdapterForAdUnitId(mContent.getVic());
        }
        super.destroyAd();
    }

    /**
     * Returns the ad group id from the impression data, falling back to the ad adapter.
     */
    @Override
    public String getAdGroupId() {
        final String adGroupId = getAdGroupIdFromImpData();
        // An empty id from impression data counts as missing and falls back to the ad adapter,
        // whose value is returned unchecked and may be null.
        return (adGroupId != null) ? adGroupId : getAdGroupIdFromCustomData();
    }

    /**
     * This value is only available from the ImpressionData object.
     */
    @Override
    public String getAdGroupName() {
        // Impression data is looked up on every call. While MoPub has none for this ad unit, this
        // getter returns null.
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        return (impressionData != null) ? impressionData.getAdGroupName() : null;
    }

    @Override
    public Object getAdObject() {
        // Returns the override map itself, not a copy, so changes made by the caller affect later
        // keyword maps.
        return keywordsOverrideMap;
    }

    /**
     * This should come from ImpressionData, hence should be a part of it
     */
    @Override
    public String getAdUnitFormat() {
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        return (impressionData != null) ? impressionData.getAdUnitFormat() : null;
    }

    /**
     * This should come from ImpressionData, hence should be a part of it
     */
    @Override
    public String getCountry() {
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        return (impressionData != null) ? impressionData.getCountry() : null;
    }

    /**
     * Returns the targeting keywords, including overrides, in MoPub keyword format
     */
    @Override
    public String getKeywords() {
        return MoPubUtils.convertMapToMoPubKeywords(getKeywordsMap(true));
    }

    /**
     * Returns the targeting keywords as a map
     * @param includeOverrides flag to decide whether override map is needed in the returned map or not.
     */
    @Override
    public Map getKeywordsMap(boolean includeOverrides) {
        Map<String, String> keywordsMap = MoPubUtils.convertMoPubKeywordsToMap(getZadeTargetingKeywords());
        if (includeOverrides) {
            // putAll lets an override value replace a targeting value with the same key.
            keywordsMap.putAll(keywordsOverrideMap);
        }
        return keywordsMap;
    }

    /**
     * This should come from ImpressionData, hence should be a part of it
     */
    @Override
    public String getNetworkName() {
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        return (impressionData != null) ? impressionData.getNetworkName() : null;
    }

    /**
     * Taken from the ad adapter of the loaded rewarded ad
     */
    @Override
    public String getNetworkRequestID() {
        AdAdapter adAdapter = MoPubRewardedAdsHelper.getAdAdapter(mContent.getVic());
        return (adAdapter != null) ? adAdapter.getNetworkRequestId() : null;
    }

    /**
     * Uses the ad adapter's base ad class name as the network type
     */
    @Override
    public String getNetworkType() {
        AdAdapter adAdapter = MoPubRewardedAdsHelper.getAdAdapter(mContent.getVic());
        return (adAdapter != null) ? adAdapter.getBaseAdClassName() : null;
    }

    /**
     * Precision of the impression revenue, taken from ImpressionData
     */
    @Override
    public String getPrecision() {
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        return (impressionData != null) ? impressionData.getPrecision() : null;
    }

    /**
     * Publisher revenue, taken from the {@link ImpressionData} object
     */
    @Override
    public Double getRevenue() {
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        return (impressionData != null) ? impressionData.getPublisherRevenue() : null;
    }

    /**
     * Loads through loadAdForRadx without the override keywords, since no prebid step adds any
     */
    @Override
    public void loadAd(final Context context) {
        loadAdForRadx(false);
    }

    /**
     * Loads the rewarded ad through the MoPub SDK with the targeting keywords
     * @param includeOverrides whether the override keywords are included
     */
    @Override
    public void loadAdForRadx(final boolean includeOverrides) {
        Map<String, String> keywordsMap = getKeywordsMap(includeOverrides);
        // Keywords are sent as one MoPub keyword string, and the player id is the last request
        // parameter.
        MoPubRewardedAds.loadRewardedAd(getVic(), new MoPubRewardedAdManager.RequestParameters(
                MoPubUtils.convertMapToMoPubKeywords(keywordsMap),
                null,
                null,
                getPlayerId()));
    }

    @Override
    public void resetCancelFlag() {

    }

    /**
     * Regular show flow is not supported for rewarded ads
     */
    @Override
    public void showAd(final AdContainer container) {}

    /**
     * Shows the rewarded ad if one is available for this ad unit
     */
    @Override
    public void showDirectAd(final String surfaceName) {

        // Set before the availability check, so any load failure from now on is reported as a
        // display failure.
        mIsPresenting = true;

        final String adUnitId = mContent.getVic();

        AdLog.i(LOG_TAG, "showDirectAd: adUnitId=" + adUnitId);
        // With no ad ready, nothing is shown, no delegate callback is made from here, and the flag
        // stays set.
        if (MoPubRewardedAds.hasRewardedAd(adUnitId)) {
            MoPubRewardedAdsHelper.showRewardedAd(adUnitId, createCustomData(surfaceName), getPlayerId());
        }
    }

    /**
     * Packages our ad info as JSON and base64 encodes it to be passed as custom data for the rewarded ad.
     * @param surfaceName the surface for which this ad is being shown
     * @return base64 encoded JSON string of our metadata, or null on failure
     */
    private String createCustomData(final String surfaceName) {
        // Any failure here, including JSON or encoding errors, is logged and results in null
        // custom data.
        try {
            JSONObject customData = new JSONObject();
            customData.put(APP_ID, getAppId());
            customData.put(CLIENT_ID, getClientId());
            customData.put(SN_ID, getSnid());
            customData.put(ZID, getZid());
            customData.put(AD_SLOT_NAME, mAd.getAdSlotName());
            customData.put(LINE_ITEM_ID, mAd.getLineItemId());
            customData.put(CREATIVE_ID, mAd.getCreativeId());
            customData.put(IMPRESSION_ID, mAd.getImpressionId());
            customData.put(SURFACE_NAME, surfaceName);

            // let's base64 encode it
            final byte[] data = customData.toString().getBytes("UTF-8");
            // NO_WRAP keeps the Base64 output on one line, with no newline inside or at the end.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Zade failed to build custom data for Rewarded Ads", e);
        }
        return null;
    }

    /**
     * Extract adGroupId from the {@link ImpressionData} object, if it is non-empty
     */
    private String getAdGroupIdFromImpData() {
        ImpressionData impressionData = MoPubRewardedAdsHelper.getImpressionData(mContent.getVic());
        // An empty string is treated like null so that the fallback in getAdGroupId applies.
        return (impressionData != null && !TextUtils.isEmpty(impressionData.getAdGroupId()))
                ? impressionData.getAdGroupId()
                : null;
    }

    /**
     * Extract adGroupId from the {@link AdAdapter} object
     */
    private String getAdGroupIdFromCustomData() {
        final AdAdapter adAdapter = MoPubRewardedAdsHelper.getAdAdapter(mContent.getVic());
        return (adAdapter != null) ? adAdapter.getAdGroupId() : null;
    }
}
