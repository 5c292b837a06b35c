// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads.rewarded;

/**
 * The reward an ad unit gives.
 */
public interface RewardItem {
    int getAmount();

    String getType();
}
