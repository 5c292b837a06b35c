// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.StandInFullScreenAd;

/**
 * A loaded interstitial.
 */
public class AdManagerInterstitialAd extends StandInFullScreenAd {

    private AdManagerInterstitialAd(String adUnitId, long valueMicros) {
        super(adUnitId, valueMicros);
    }

    /**
     * The callback hears the loaded ad, or the no-fill error, on the main looper.
     */
    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        final Long valueMicros = MobileAds.serveAd(adUnitId, request);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (valueMicros == null) {
                callback.onAdFailedToLoad(MobileAds.noFillError());
            } else {
                callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId, valueMicros));
            }
        });
    }

    /**
     * The activity is ignored and nothing is displayed, unlike the real SDK, which shows the
     * interstitial over that activity.
     */
    public void show(Activity activity) {
        showAd();
    }
}
