/*
 * Loads and shows a Google Mobile Ads rewarded ad for one line item and reports its lifecycle to a
 * delegate. loadAd starts an asynchronous load, and GAMRewardedLoadCallback writes the loaded ad
 * and its paid-event revenue into the package-visible fields mRewardedAd and mRevenueData. The
 * callbacks and destroyAd clear those fields again. showDirectAd only shows once mRewardedAd is
 * set: it first attaches server-side verification options built from Base64 JSON about the app,
 * player and ad, then credits the delegate when the reward is earned.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GAMRewardedCreativeAdapter extends BaseGAMCreativeAdapter {
    static final String LOG_TAG = GAMRewardedCreativeAdapter.class.getSimpleName();
    private Context mContext;
    private AdManagerAdRequest mGAMRequest;
    /**
     * Set by the load callback on success and cleared on load failure, dismissal or destroy; null
     * means nothing is ready to show.
     */
    RewardedAd mRewardedAd;
    /**
     * Holds the last paid-event value reported for the current ad, and is cleared together with
     * the ad in destroyAd.
     */
    AdValue mRevenueData;
    private static final String APP_ID = "appId";
    private static final String CLIENT_ID = "clientId";
    private static final String SN_ID = "snid";
    private static final String ZID = "zid";
    private static final String AD_SLOT_NAME = "adSlotName";
    private static final String LINE_ITEM_ID = "lineItemId";
    private static final String CREATIVE_ID = "creativeId";
    private static final String IMPRESSION_ID = "impressionId";
    private static final String SURFACE_NAME = "surfaceName";

    /*
     * Constructor
     */
    GAMRewardedCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService,
            AdConfiguration adConfig) {
        super(ad, delegate, reportService, adConfig);
    }

    /**
     * Builds a nine-field JSON object, serializes it as UTF-8 and Base64-encodes it with NO_WRAP,
     * so the result has no line breaks. Any exception while building is logged, and the method
     * returns null instead of throwing.
     */
    private String createCustomData(String surfaceName) {
        String customData = null;
        try {
            JSONObject json = new JSONObject();
            json.put(APP_ID, getAppId());
            json.put(CLIENT_ID, getClientId());
            json.put(SN_ID, getSnid());
            json.put(ZID, getZid());
            json.put(AD_SLOT_NAME, mAd.getAdSlotName());
            json.put(LINE_ITEM_ID, mAd.getLineItemId());
            json.put(CREATIVE_ID, mAd.getCreativeId());
            json.put(IMPRESSION_ID, mAd.getImpressionId());
            json.put(SURFACE_NAME, surfaceName);
            customData = Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "ZADE failed to build custom data for Rewarded Ads.", e);
        }
        return customData;
    }

    private ServerSideVerificationOptions createSSVOptions(String surfaceName) {
        String customData = createCustomData(surfaceName);
        String playerId = getPlayerId();
        AdLog.d(LOG_TAG, "createSSVOptions: customData=" + customData + " and playerId=" + playerId);
        // customData may be null here if building it failed; it is passed to the builder
        // unchanged, alongside the player ID as the user ID.
        return new ServerSideVerificationOptions.Builder().setCustomData(customData).setUserId(playerId).build();
    }

    @Override
    public void cancelLoadAd() {
    }

    @Override
    public void destroyAd() {
        if (mRewardedAd != null) {
            mRewardedAd = null;
            mRevenueData = null;
        }

        super.destroyAd();
    }

    @Override
    public String getNetworkRequestID() {
        // Null until an ad has loaded, and null again after dismissal or destroy.
        return mRewardedAd != null ? mRewardedAd.getResponseInfo().getResponseId() : null;
    }

    @Override
    public String getNetworkType() {
        if (mRewardedAd != null) {
            // The base type is derived from the mediation adapter class that served the ad, with
            // the rewarded slot suffix appended for reporting.
            return super.getNetworkType(mRewardedAd.getResponseInfo().getMediationAdapterClassName()) + RWD_ADSLOT_REPORTING;
        } else {
            return null;
        }
    }

    @Override
    public AdValue getRevenueData() {
        return mRevenueData;
    }

    @Override
    public void loadAd(Context context) {
        // The context is kept because showDirectAd later casts it to Activity, so showing works
        // only if an Activity was passed here.
        mContext = context;
        mGAMRequest = createGAMRequest(null);
        // The load is asynchronous; its result arrives on GAMRewardedLoadCallback, which writes
        // back into this adapter.
        RewardedAd.load(mContext, mContent.getVic(), mGAMRequest, new GAMRewardedLoadCallback(this));
    }

    @Override
    public void resetCancelFlag() {
    }

    @Override
    public void showAd(AdContainer container) {
    }

    @Override
    public void showDirectAd(String surfaceName) {
        String adUnitId = mContent.getVic();
        AdLog.d(LOG_TAG, "showDirectAd: adUnitId=" + adUnitId);
        if (mRewardedAd != null) {
            // Options are set on each show, so the custom data carries the surface name passed to
            // this call.
            mRewardedAd.setServerSideVerificationOptions(createSSVOptions(surfaceName));
            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if (mDelegate != null) {
                        // Fires only when the SDK reports that the reward was earned, not on every
                        // show.
                        mDelegate.onIncentivizedAdCredit();
                    }
                }
            });
        } else {
            // With no loaded ad, nothing is shown and no delegate callback fires.
            AdLog.d(LOG_TAG, "The rewarded ad wasn't ready yet.");
        }
    }
}
