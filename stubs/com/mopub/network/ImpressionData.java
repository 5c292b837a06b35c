// Stand-in for the MoPub SDK (rewarded ads, in the forms the SDK files call): a plain ad network, see MoPubRewardedAds.
package com.mopub.network;

/**
 * What the network tells about one loaded ad: its ad group, format, country, network, and the publisher's revenue.
 */
public class ImpressionData {
    /**
     * This is only part of the SDK's fields; the real class also carries the ad unit, currency and
     * impression id, among others.
     */
    private final String mAdGroupId;
    private final String mAdGroupName;
    private final String mAdUnitFormat;
    private final String mCountry;
    private final String mNetworkName;
    private final String mPrecision;
    private final Double mPublisherRevenue;

    public ImpressionData(String adGroupId, String adGroupName, String adUnitFormat, String country,
                          String networkName, String precision, Double publisherRevenue) {
        mAdGroupId = adGroupId;
        mAdGroupName = adGroupName;
        mAdUnitFormat = adUnitFormat;
        mCountry = country;
        mNetworkName = networkName;
        mPrecision = precision;
        mPublisherRevenue = publisherRevenue;
    }

    public String getAdGroupId() {
        return mAdGroupId;
    }

    public String getAdGroupName() {
        return mAdGroupName;
    }

    public String getAdUnitFormat() {
        return mAdUnitFormat;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public String getPrecision() {
        return mPrecision;
    }

    public Double getPublisherRevenue() {
        return mPublisherRevenue;
    }
}
