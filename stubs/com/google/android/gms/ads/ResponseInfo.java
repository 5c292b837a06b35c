// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.UUID;

/**
 * What the ad server answered: a fresh response id per filled request, and the adapter that served it (this
 * network itself, so always AdMobAdapter).
 */
public class ResponseInfo {
    private final String mResponseId = UUID.randomUUID().toString();

    public String getResponseId() {
        return mResponseId;
    }

    /**
     * Always the AdMob adapter's class name in this stub; the real SDK gives the class name of
     * whichever mediation adapter served the ad.
     */
    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }
}
