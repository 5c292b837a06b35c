/*
 * Passes a rewarded ad unit's id straight to the static MoPubRewardedAds calls. Two getters return
 * the loaded ad's impression data and adapter, and a show call logs the unit and player id before
 * showing. The class holds no state and cannot be built, so all access is static.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.mopub.mobileads.AdAdapter;
import com.mopub.mobileads.MoPubRewardedAds;
import com.mopub.network.ImpressionData;

/**
 * Reaches MoPub's data and show call for a rewarded ad unit.
 */
public class MoPubRewardedAdsHelper {
    private static final String LOG_TAG = MoPubRewardedAdsHelper.class.getSimpleName();

    private MoPubRewardedAdsHelper() {
    }

    /**
     * The impression data of the unit's loaded ad, or null.
     */
    public static ImpressionData getImpressionData(String adUnitId) {
        return MoPubRewardedAds.getImpressionData(adUnitId);
    }

    /**
     * The ad adapter of the unit's loaded ad, or null.
     */
    public static AdAdapter getAdAdapter(String adUnitId) {
        return MoPubRewardedAds.getAdAdapter(adUnitId);
    }

    /**
     * Shows the unit's ad with the custom data; the player id went with the load request as its customer id.
     */
    public static void showRewardedAd(String adUnitId, String customDataBase64, String playerId) {
        // The player id is only logged here; MoPub's show call receives just the unit id and the
        // custom data.
        AdLog.d(LOG_TAG, "showRewardedAd: adUnitId=" + adUnitId + " playerId=" + playerId);
        MoPubRewardedAds.showRewardedAd(adUnitId, customDataBase64);
    }
}
