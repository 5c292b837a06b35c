// Stand-in for the Google Mobile Ads SDK: what its full-screen ads (interstitial and rewarded) share in this stand-in;
// not a type of the real SDK.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * A loaded full-screen ad: it can be shown once; the person watching it then ends it through MobileAds.
 */
public abstract class StandInFullScreenAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private final long mValueMicros;
    private final ResponseInfo mResponseInfo = new ResponseInfo();
    private FullScreenContentCallback mCallback;
    private OnPaidEventListener mPaidEventListener;
    private boolean mShown;

    protected StandInFullScreenAd(String adUnitId, long valueMicros) {
        mAdUnitId = adUnitId;
        mValueMicros = valueMicros;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mPaidEventListener = listener;
    }

    /**
     * On the main looper: the first show makes this the shown ad, tells the callback and sends the paid event with
     * the unit's value; a later show fails.
     */
    protected void showAd() {
        // Nothing is displayed in this stub and only the callbacks run; the real SDK opens a
        // full-screen activity and also calls onAdImpression.
        mHandler.post(() -> {
            if (mShown) {
                if (mCallback != null) {
                    mCallback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", MobileAds.ERROR_DOMAIN));
                }
                return;
            }
            mShown = true;
            MobileAds.sShownAd = this;
            if (mCallback != null) {
                mCallback.onAdShowedFullScreenContent();
            }
            if (mPaidEventListener != null) {
                mPaidEventListener.onPaidEvent(new AdValue(AdValue.PrecisionType.PRECISE, "USD", mValueMicros));
            }
        });
    }

    /**
     * The person watched the ad to its end; nothing more for an interstitial.
     */
    protected void onWatchedToEnd() {
    }

    protected void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    void close() {
        MobileAds.sShownAd = null;
        mHandler.post(() -> {
            if (mCallback != null) {
                mCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
