/*
 * Loads and shows a GAM full-screen interstitial through the static AdManagerInterstitialAd.load
 * API, either directly or by handing itself to a BiddingController when Amazon prebid is enabled;
 * loadAdForBidding loads with keywords built from bid info. The loaded ad object is the adapter's
 * main state: it is set in the load callback and cleared on dismissal, failure to show, failure to
 * load or destroyAd. Its presence gates showDirectAd, getNetworkRequestID and getNetworkType. Show
 * events reach the delegate as direct-ad callbacks, and display happens only through showDirectAd,
 * which needs the Context given to loadAd to be an Activity.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixGAMAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;

public class GAMInterstitialCreativeAdapter extends BaseGAMCreativeAdapter {
    private static final String LOG_TAG = GAMInterstitialCreativeAdapter.class.getSimpleName();
    private Context mContext;
    private AdManagerInterstitialAd mAdManagerInterstitialAd;
    private AdManagerAdRequest mGAMRequest;
    private AdValue mRevenueData;
    private BiddingController mBiddingController;

    GAMInterstitialCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(ad, delegate, reportService);
    }

    /**
     * Only drops the held ad reference, since an interstitial has no view to destroy.
     */
    private void initializeGAMInterstitial() {
        AdLog.d(LOG_TAG, "initializeGAMInterstitial");
        if (mAdManagerInterstitialAd != null) {
            mAdManagerInterstitialAd = null;
        }
    }

    private void internalLoadAd() {
        AdLog.d(LOG_TAG, "internalLoadAd");
        initializeGAMInterstitial();
        mGAMRequest = createGAMRequest(null);
        load();
    }

    private void load() {
        // Uses the mContext and mGAMRequest stored earlier, so both must be assigned before this
        // runs, as loadAd and the two request builders do.
        AdManagerInterstitialAd.load(mContext, mContent.getVic(), mGAMRequest,
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        mAdManagerInterstitialAd = interstitialAd;
                        // The paid value is stored for getRevenueData before onReceivedIlrd fires;
                        // unlike the banner, the network name is read directly from the response
                        // info with no empty-string fallback.
                        mAdManagerInterstitialAd.setOnPaidEventListener(adValue -> {
                            mRevenueData = adValue;
                            AdLog.i(LOG_TAG, String.format(
                                    Locale.getDefault(),
                                    "Paid event of value %d microcents in currency %s of precision %s%n"
                                            + " occurred for ad unit %s from ad network %s.",
                                    adValue.getValueMicros(),
                                    adValue.getCurrencyCode(),
                                    adValue.getPrecisionType(),
                                    mAdManagerInterstitialAd.getAdUnitId(),
                                    mAdManagerInterstitialAd.getResponseInfo()
                                            .getMediationAdapterClassName()));
                            if (mDelegate != null) {
                                mDelegate.onReceivedIlrd();
                            }
                        });
                        mAdManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdDismissedFullScreenContent");
                                // Clearing the ad on dismissal means each loaded interstitial
                                // shows once; another load is needed before showDirectAd can show
                                // again.
                                mAdManagerInterstitialAd = null;
                                if (mDelegate != null) {
                                    mDelegate.onDirectAdClosed(GAMInterstitialCreativeAdapter.this);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                AdLog.e(LOG_TAG, "onAdFailedToShowFullScreenContent, error code = " + adError.getCode());
                                // A failed show also discards the ad, so a retry requires a new
                                // load rather than another showDirectAd call.
                                mAdManagerInterstitialAd = null;
                                if (mDelegate != null) {
                                    mDelegate.onFailedToDisplayDirectAd(GAMInterstitialCreativeAdapter.this);
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdShowedFullScreenContent");
                                if (mDelegate != null) {
                                    mDelegate.onDisplayedDirectAd(GAMInterstitialCreativeAdapter.this);
                                }
                            }
                        });
                        AdLog.d(LOG_TAG, "onAdLoaded");
                        if (mDelegate != null) {
                            mDelegate.onLoadedAd(GAMInterstitialCreativeAdapter.this);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Domain, code and message are joined into one string for the delegate,
                        // whereas the banner passes only the message.
                        String errorMessage = String.format(
                                Locale.getDefault(), "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(),
                                loadAdError.getCode(),
                                loadAdError.getMessage());
                        AdLog.e(LOG_TAG, "onAdFailedToLoad, error = " + errorMessage);
                        // Clearing here keeps a failed reload from leaving an older ad ready to
                        // show.
                        mAdManagerInterstitialAd = null;
                        if (mDelegate != null) {
                            mDelegate.onFailedToLoadAd(GAMInterstitialCreativeAdapter.this, errorMessage);
                        }
                    }
                });
    }

    /**
     * Does nothing, so a load already started still reaches its callback.
     */
    @Override
    public void cancelLoadAd() {
    }

    @Override
    public void destroyAd() {
        // Revenue is cleared only while an ad is held, so after a dismissal the last paid value
        // stays until another event replaces it.
        if (mAdManagerInterstitialAd != null) {
            mAdManagerInterstitialAd = null;
            mRevenueData = null;
        }
        super.destroyAd();
    }

    @Override
    public String getNetworkRequestID() {
        // Returns null when no ad is loaded, including after dismissal or a failed show.
        if (mAdManagerInterstitialAd != null) {
            return mAdManagerInterstitialAd.getResponseInfo().getResponseId();
        }
        return null;
    }

    @Override
    public String getNetworkType() {
        if (mAdManagerInterstitialAd != null) {
            // The base class maps the mediation adapter class name, then I12_ADSLOT_REPORTING is
            // appended.
            return super.getNetworkType(mAdManagerInterstitialAd.getResponseInfo().getMediationAdapterClassName()) + I12_ADSLOT_REPORTING;
        }
        return null;
    }

    @Override
    public AdValue getRevenueData() {
        return mRevenueData;
    }

    @Override
    public void initializeAd() {
        initializeGAMInterstitial();
    }

    @Override
    public void loadAd(Context context) {
        // The context is stored first because both the direct and the bidding path later pass it
        // to load.
        mContext = context;
        if (MeldelixAdsManager.isAmazonPrebidEnabled()) {
            mBiddingController = new BiddingController(this);
            mBiddingController.loadBids();
        } else {
            internalLoadAd();
        }
    }

    @Override
    public void loadAdForBidding(String bidInfo) {
        if (mDelegate == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mDelegate is null");
            return;
        }
        
        // Unlike the banner, no existing object is needed, because load creates a new interstitial
        // from the keyworded request.
        mGAMRequest = createGAMRequest(buildGAMKeywords(bidInfo));
        load();
    }

    @Override
    public void loadBidsForAmazon(MeldelixGAMAmazonPrebidFetcher.FetcherCallback callback) {
        // The fetcher is keyed by slot type, vic and request id, and its result comes back through
        // the given callback.
        MeldelixGAMAmazonPrebidFetcher amazonGamBidFetcher = new MeldelixGAMAmazonPrebidFetcher(getAdSlotType(),getVic(), getRequestId());
        amazonGamBidFetcher.performPrebidAdLoad(callback);
    }

    @Override
    public void resetCancelFlag() {
    }

    /**
     * Does nothing because an interstitial is not placed in a container.
     */
    @Override
    public void showAd(AdContainer container) {
    }

    @Override
    public void showDirectAd(String placementName) {
        AdLog.d(LOG_TAG, "showDirectAd");
        if (mAdManagerInterstitialAd != null) {
            // The stored context is cast to Activity, so a non-Activity context from loadAd throws
            // ClassCastException here; placementName is not read.
            mAdManagerInterstitialAd.show((Activity) mContext);
        } else {
            AdLog.d(LOG_TAG, "The interstitial ad wasn't ready yet.");
        }
    }
}
