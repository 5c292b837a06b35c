// Stand-in for the MoPub SDK (rewarded ads, in the forms the SDK files call): a plain ad network, see MoPubRewardedAds.
package com.mopub.mobileads;

/**
 * The adapter that served a loaded ad: the network's request id, the class of the ad it loaded, and its ad group.
 */
public class AdAdapter {
    private final String mNetworkRequestId;
    private final String mBaseAdClassName;
    private final String mAdGroupId;

    public AdAdapter(String networkRequestId, String baseAdClassName, String adGroupId) {
        mNetworkRequestId = networkRequestId;
        mBaseAdClassName = baseAdClassName;
        mAdGroupId = adGroupId;
    }

    public String getNetworkRequestId() {
        return mNetworkRequestId;
    }

    public String getBaseAdClassName() {
        return mBaseAdClassName;
    }

    public String getAdGroupId() {
        return mAdGroupId;
    }
}
