// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads;

/**
 * Banner events; each defaults to nothing.
 */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
