// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads;

/**
 * Why a load failed.
 */
public class LoadAdError extends AdError {
    /** The ad server had no ad for the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
