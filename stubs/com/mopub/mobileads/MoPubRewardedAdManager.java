// Stand-in for the MoPub SDK (rewarded ads, in the forms the SDK files call): a plain ad network, see MoPubRewardedAds.
package com.mopub.mobileads;

import android.location.Location;

/**
 * Holds the parameters of a rewarded ad request.
 */
public class MoPubRewardedAdManager {

    private MoPubRewardedAdManager() {
    }

    /**
     * Keywords ("key:value" pairs joined by commas), user-data keywords, location and customer id of one request.
     */
    public static final class RequestParameters {
        public final String mKeywords;
        public final String mUserDataKeywords;
        public final Location mLocation;
        public final String mCustomerId;

        public RequestParameters(String keywords, String userDataKeywords, Location location, String customerId) {
            mKeywords = keywords;
            mUserDataKeywords = userDataKeywords;
            mLocation = location;
            mCustomerId = customerId;
        }
    }
}
