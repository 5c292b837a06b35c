// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network. It fills the ad
// units it has been told to fill (setFilledAdUnits) and fails the others with a LoadAdError; the caller plays the
// person who watches a shown full-screen ad (watchShownAdToEnd, closeShownAd). Every callback runs on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.Adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the network and answers the ad requests of the ad classes.
 */
public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    private static final String VERSION = "21.5.0";

    private static final Map<String, Long> sFilledAdUnits = new HashMap<>();
    private static final List<Class<? extends Adapter>> sAdapters = new ArrayList<>();
    private static final List<AdManagerAdRequest> sAdRequests = new ArrayList<>();
    private static Boolean sUserConsent;
    static StandInFullScreenAd sShownAd;

    private MobileAds() {
    }

    /**
     * Creates each mediation adapter it holds (none unless setAdapters was called); one that can be created is
     * READY, with the time that took as its latency. The listener hears the statuses on the main looper.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final Map<String, AdapterStatus> statusMap = new HashMap<>();
        for (Class<? extends Adapter> adapterClass : sAdapters) {
            long start = SystemClock.elapsedRealtime();
            AdapterStatus.State state;
            try {
                // NOT_READY here means only that the class has no public no-argument constructor
                // that could be called. The real SDK reports each adapter's own initialization
                // outcome instead.
                adapterClass.getConstructor().newInstance();
                state = AdapterStatus.State.READY;
            } catch (ReflectiveOperationException e) {
                state = AdapterStatus.State.NOT_READY;
            }
            final AdapterStatus.State initializationState = state;
            final int latency = (int) (SystemClock.elapsedRealtime() - start);
            statusMap.put(adapterClass.getName(), new AdapterStatus() {
                @Override
                public State getInitializationState() {
                    return initializationState;
                }

                @Override
                public int getLatency() {
                    return latency;
                }
            });
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(() -> statusMap));
    }

    /**
     * Always returns the fixed VERSION in this stub, whereas the real SDK reports the version
     * actually linked into the app.
     */
    public static String getVersionString() {
        return VERSION;
    }

    /**
     * Stand-in control: the ad units that fill, each with the value in USD micros that its paid event reports.
     * Replaces the earlier set.
     */
    public static void setFilledAdUnits(Map<String, Long> valueMicrosByAdUnit) {
        sFilledAdUnits.clear();
        sFilledAdUnits.putAll(valueMicrosByAdUnit);
    }

    /**
     * Stand-in control: the mediation adapter classes that initialize reports. Replaces the earlier list.
     */
    public static void setAdapters(List<Class<? extends Adapter>> adapterClasses) {
        sAdapters.clear();
        sAdapters.addAll(adapterClasses);
    }

    /**
     * Stand-in control: every ad request received, in order.
     */
    public static List<AdManagerAdRequest> getAdRequests() {
        return new ArrayList<>(sAdRequests);
    }

    /**
     * The user's consent to personalized ads, as the app hands it on; null until it does.
     */
    public static void setUserConsent(Boolean consent) {
        sUserConsent = consent;
    }

    public static Boolean getUserConsent() {
        return sUserConsent;
    }

    /**
     * Stand-in control: the person watches the shown full-screen ad to its end (a rewarded ad gives its reward).
     */
    public static void watchShownAdToEnd() {
        if (sShownAd != null) {
            sShownAd.onWatchedToEnd();
        }
    }

    /**
     * Stand-in control: the person closes the shown full-screen ad.
     */
    public static void closeShownAd() {
        if (sShownAd != null) {
            sShownAd.close();
        }
    }

    /**
     * The ad server, used by the ad classes: keeps the request and gives the unit's value in micros, or null when
     * the unit does not fill.
     */
    public static Long serveAd(String adUnitId, AdManagerAdRequest request) {
        sAdRequests.add(request);
        return sFilledAdUnits.get(adUnitId);
    }

    /**
     * The error of a request that did not fill.
     */
    public static LoadAdError noFillError() {
        return new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", ERROR_DOMAIN);
    }
}
