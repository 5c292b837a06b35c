// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * A banner view. Each load asks the ad server; a filled load tells onAdLoaded, then sends the banner's paid event;
 * tapping a loaded banner tells onAdClicked. Nothing is told after destroy().
 */
public class AdManagerAdView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private OnPaidEventListener mPaidEventListener;
    private ResponseInfo mResponseInfo;
    private boolean mDestroyed;

    public AdManagerAdView(Context context) {
        super(context);
        // A tap only tells onAdClicked in this stub; in the real SDK a tap also opens the ad's
        // landing page.
        setOnClickListener(view -> {
            if (mResponseInfo != null && mAdListener != null) {
                mAdListener.onAdClicked();
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.getWidth() * density));
        setMinimumHeight((int) (adSize.getHeight() * density));
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mPaidEventListener = listener;
    }

    /**
     * Null until a load fills.
     */
    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void loadAd(AdManagerAdRequest request) {
        final Long valueMicros = MobileAds.serveAd(mAdUnitId, request);
        // No ad is ever drawn in this view and onAdImpression is never called, unlike the real
        // SDK, which renders the banner.
        mHandler.post(() -> {
            if (mDestroyed) {
                return;
            }
            if (valueMicros == null) {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(MobileAds.noFillError());
                }
                return;
            }
            mResponseInfo = new ResponseInfo();
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
            // The impression counts as the banner is delivered, so its paid event follows the load.
            mHandler.post(() -> {
                if (!mDestroyed && mPaidEventListener != null) {
                    mPaidEventListener.onPaidEvent(new AdValue(AdValue.PrecisionType.PRECISE, "USD", valueMicros));
                }
            });
        });
    }

    public void destroy() {
        mDestroyed = true;
    }
}
