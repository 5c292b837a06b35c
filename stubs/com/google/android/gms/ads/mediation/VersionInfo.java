// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads.mediation;

/**
 * A major.minor.micro version.
 */
public class VersionInfo {
    private final int mMajorVersion;
    private final int mMinorVersion;
    private final int mMicroVersion;

    public VersionInfo(int majorVersion, int minorVersion, int microVersion) {
        mMajorVersion = majorVersion;
        mMinorVersion = minorVersion;
        mMicroVersion = microVersion;
    }

    public int getMajorVersion() {
        return mMajorVersion;
    }

    public int getMinorVersion() {
        return mMinorVersion;
    }

    public int getMicroVersion() {
        return mMicroVersion;
    }
}
