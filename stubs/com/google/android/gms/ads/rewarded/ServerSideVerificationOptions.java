// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads.rewarded;

/**
 * The custom data and user id that go with a reward to the publisher's verification.
 */
public class ServerSideVerificationOptions {
    private final String mCustomData;
    private final String mUserId;

    private ServerSideVerificationOptions(Builder builder) {
        mCustomData = builder.mCustomData;
        mUserId = builder.mUserId;
    }

    public String getCustomData() {
        return mCustomData;
    }

    public String getUserId() {
        return mUserId;
    }

    public static class Builder {
        private String mCustomData;
        private String mUserId;

        public Builder setCustomData(String customData) {
            mCustomData = customData;
            return this;
        }

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(this);
        }
    }
}
