// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads.rewarded;

/**
 * The custom data and user id that go with a reward to the publisher's verification; the stand-in
 * network does no such verification.
 */
public class ServerSideVerificationOptions {
    public static class Builder {
        /**
         * Both values are dropped in this stub; the real builder keeps them for the built options.
         */
        public Builder setCustomData(String customData) {
            return this;
        }

        public Builder setUserId(String userId) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions();
        }
    }
}
