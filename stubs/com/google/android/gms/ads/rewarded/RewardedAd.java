// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

/**
 * A loaded rewarded ad. Watched to its end, it gives the unit's reward (one "reward") to the listener given to show.
 */
public class RewardedAd extends StandInFullScreenAd {
    /**
     * Every ad in this stub gives this fixed reward; in the real SDK the amount and type come from
     * the ad unit's settings.
     */
    private static final RewardItem UNIT_REWARD = new RewardItem() {
        @Override
        public int getAmount() {
            return 1;
        }

        @Override
        public String getType() {
            return "reward";
        }
    };

    private OnUserEarnedRewardListener mRewardListener;

    private RewardedAd(String adUnitId, long valueMicros) {
        super(adUnitId, valueMicros);
    }

    /**
     * The callback hears the loaded ad, or the no-fill error, on the main looper.
     */
    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final RewardedAdLoadCallback callback) {
        final Long valueMicros = MobileAds.serveAd(adUnitId, request);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (valueMicros == null) {
                callback.onAdFailedToLoad(MobileAds.noFillError());
            } else {
                callback.onAdLoaded(new RewardedAd(adUnitId, valueMicros));
            }
        });
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        // The stand-in network does no server-side verification.
    }

    /**
     * The activity is ignored and nothing is shown; the reward arrives only when onWatchedToEnd
     * runs, not from anything seen on screen.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        mRewardListener = listener;
        showAd();
    }

    @Override
    protected void onWatchedToEnd() {
        post(() -> {
            if (mRewardListener != null) {
                mRewardListener.onUserEarnedReward(UNIT_REWARD);
            }
        });
    }
}
