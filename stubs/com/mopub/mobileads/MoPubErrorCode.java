// Stand-in for the MoPub SDK (rewarded ads, in the forms the SDK files call): a plain ad network, see MoPubRewardedAds.
package com.mopub.mobileads;

/**
 * Why a rewarded ad did not load or show.
 */
public enum MoPubErrorCode {
    /**
     * Only two codes here, while the SDK's enum has many more.
     */
    NO_FILL,
    VIDEO_NOT_AVAILABLE
}
