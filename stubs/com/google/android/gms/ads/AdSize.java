// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads;

/**
 * A banner size in density-independent pixels.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
