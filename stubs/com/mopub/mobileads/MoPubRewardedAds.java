// Stand-in for the MoPub SDK (rewarded ads, in the forms the SDK files call): a plain ad network. It loads rewarded
// ads for the ad units it has been told to fill (setFilledAdUnits) and fails the others with NO_FILL; for a loaded
// unit it keeps the impression data and the ad adapter; the caller plays the person who watches a shown ad
// (completeShownAd, closeShownAd). Every listener call runs on the main looper.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;
import com.mopub.network.ImpressionData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Loads and shows rewarded ads by ad unit and tells the one registered listener.
 */
public class MoPubRewardedAds {
    private static final Map<String, Double> sFilledAdUnits = new HashMap<>();
    private static final Map<String, MoPubRewardedAdManager.RequestParameters> sRequestParameters = new HashMap<>();
    private static final Map<String, ImpressionData> sImpressionData = new HashMap<>();
    private static final Map<String, AdAdapter> sAdAdapters = new HashMap<>();
    private static final Set<String> sLoadedAdUnits = new HashSet<>();
    private static MoPubRewardedAdListener sListener;
    private static String sShownAdUnitId;

    private MoPubRewardedAds() {
    }

    public static void setRewardedAdListener(MoPubRewardedAdListener listener) {
        sListener = listener;
    }

    /**
     * A unit that fills gets a fresh ad adapter and impression data with the unit's revenue (its one ad group is
     * named after the unit), then onRewardedAdLoadSuccess; any other unit gets onRewardedAdLoadFailure(NO_FILL).
     */
    public static void loadRewardedAd(final String adUnitId, MoPubRewardedAdManager.RequestParameters requestParameters) {
        // The parameters are only stored for getRequestParameters, while the SDK sends the
        // keywords and location with its ad request.
        sRequestParameters.put(adUnitId, requestParameters);
        final Double revenue = sFilledAdUnits.get(adUnitId);
        post(() -> {
            if (revenue == null) {
                sListener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                return;
            }
            String adGroupId = adUnitId + ":adgroup";
            sAdAdapters.put(adUnitId, new AdAdapter(UUID.randomUUID().toString(), MoPubRewardedAds.class.getName(), adGroupId));
            // The country is taken from the device locale and the revenue from setFilledAdUnits,
            // while the SDK reports both from its ad server.
            sImpressionData.put(adUnitId, new ImpressionData(adGroupId, adGroupId, "Rewarded Ad",
                    Locale.getDefault().getCountry(), "MoPub", "publisher_defined", revenue));
            sLoadedAdUnits.add(adUnitId);
            sListener.onRewardedAdLoadSuccess(adUnitId);
        });
    }

    public static boolean hasRewardedAd(String adUnitId) {
        return sLoadedAdUnits.contains(adUnitId);
    }

    /**
     * Shows the unit's loaded ad once (onRewardedAdStarted); without one, onRewardedAdShowError.
     */
    public static void showRewardedAd(final String adUnitId, String customData) {
        // customData is ignored here, while the SDK passes it on with the server-side reward
        // callback.
        if (!sLoadedAdUnits.remove(adUnitId)) {
            post(() -> sListener.onRewardedAdShowError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE));
            return;
        }
        sShownAdUnitId = adUnitId;
        post(() -> sListener.onRewardedAdStarted(adUnitId));
    }

    /**
     * The impression data of the unit's last loaded ad, or null.
     */
    public static ImpressionData getImpressionData(String adUnitId) {
        return sImpressionData.get(adUnitId);
    }

    /**
     * The ad adapter of the unit's last loaded ad, or null.
     */
    public static AdAdapter getAdAdapter(String adUnitId) {
        return sAdAdapters.get(adUnitId);
    }

    /**
     * Stand-in control: the ad units that fill, each with the publisher revenue of one impression. Replaces the
     * earlier set.
     */
    public static void setFilledAdUnits(Map<String, Double> revenueByAdUnit) {
        sFilledAdUnits.clear();
        sFilledAdUnits.putAll(revenueByAdUnit);
    }

    /**
     * Stand-in control: the parameters of the unit's last load request, or null.
     */
    public static MoPubRewardedAdManager.RequestParameters getRequestParameters(String adUnitId) {
        return sRequestParameters.get(adUnitId);
    }

    /**
     * Stand-in control: the person watches the shown ad to its end and earns the unit's reward (one "reward").
     */
    public static void completeShownAd() {
        final String adUnitId = sShownAdUnitId;
        if (adUnitId != null) {
            post(() -> sListener.onRewardedAdCompleted(Collections.singleton(adUnitId), new MoPubReward("reward", 1)));
        }
    }

    /**
     * Stand-in control: the person closes the shown ad.
     */
    public static void closeShownAd() {
        final String adUnitId = sShownAdUnitId;
        sShownAdUnitId = null;
        if (adUnitId != null) {
            post(() -> sListener.onRewardedAdClosed(adUnitId));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
