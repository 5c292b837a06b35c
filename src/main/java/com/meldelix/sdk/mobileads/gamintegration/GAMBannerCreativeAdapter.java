/*
 * Wraps a Google Ad Manager banner view as one creative adapter: it builds the view, sizes it by
 * client type, loads it either directly or by handing itself to a BiddingController when Amazon
 * prebid is enabled, and forwards load, click, expand, collapse and paid events to the delegate
 * and report service. loadAd stores the Context that initializeGAMBannerView uses to build each
 * new view. loadAdForBidding reuses the existing view and does nothing when none has been built.
 * The revenue value from the latest paid event is held until destroyAd clears it along with the
 * view.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.ClientId;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixGAMAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;

public class GAMBannerCreativeAdapter extends BaseGAMCreativeAdapter {
    private static final String LOG_TAG = GAMBannerCreativeAdapter.class.getSimpleName();
    private Context mContext;
    private AdManagerAdView mGAMBannerView;
    private AdManagerAdRequest mGAMRequest;
    private AdValue mRevenueData;
    private BiddingController mBiddingController;

    GAMBannerCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfiguration) {
        super(ad, delegate, reportService, adConfiguration);
    }

    /**
     * Returns LEADERBOARD for the AndroidTablet client id and BANNER for every other id.
     */
    private AdSize getBannerSize() {
        ClientId clientId = ClientId.findByIntValue(getClientId());
        switch (clientId) {
            case AndroidTablet:
                return AdSize.LEADERBOARD;
            default:
                return AdSize.BANNER;
        }
    }

    private void initializeGAMBannerView() {
        AdLog.d(LOG_TAG, "initializeGAMBannerView");

        // Clean up the previous banner view.
        if (mGAMBannerView != null) {
            mGAMBannerView.destroy();
        }

        // Create a new banner view.
        mGAMBannerView = new AdManagerAdView(mContext);
        // The delegate receives the new view before its size, ad unit id and listener are set; the
        // ad unit comes from the line item content's vic.
        mDelegate.onCreatedView(mGAMBannerView, this);
        mGAMBannerView.setAdSize(getBannerSize());
        mGAMBannerView.setAdUnitId(mContent.getVic());
        mGAMBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                AdLog.d(LOG_TAG, "onAdClicked");
                if (mDelegate != null) {
                    mDelegate.onClickedAd(GAMBannerCreativeAdapter.this);
                }

                // A click is reported twice, once plainly and once with the GAM response id,
                // network type and ad group, and both reports run even when there is no delegate.
                mReportService.reportClick(mAd, null);
                mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
            }

            public void onAdClosed() {
                AdLog.d(LOG_TAG, "onAdClosed");
                // Ad Manager's close and open events are reported as banner collapse and expand
                // details.
                mReportService.reportBannerCollapseDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                AdLog.e(LOG_TAG, "onAdFailedToLoad, error code = " + error.getCode());
                if (mDelegate != null) {
                    mDelegate.onFailedToLoadAd(GAMBannerCreativeAdapter.this, error.getMessage());
                }
            }

            @Override
            public void onAdLoaded() {
                AdLog.d(LOG_TAG, "onAdLoaded");
                // The paid-event listener is attached inside onAdLoaded, so it is set again on
                // every successful load of this view. The network name falls back to an empty
                // string when there is no response info. onReceivedIlrd fires after mRevenueData
                // is stored, so a delegate that reads getRevenueData on that signal sees the new
                // value.
                mGAMBannerView.setOnPaidEventListener(adValue -> {
                    mRevenueData = adValue;
                    ResponseInfo loadedAdapterResponseInfo = mGAMBannerView.getResponseInfo();
                    String adNetworkClassName = loadedAdapterResponseInfo != null ? loadedAdapterResponseInfo.getMediationAdapterClassName() : "";
                    AdLog.i(LOG_TAG, String.format(
                            Locale.getDefault(),
                            "Paid event of value %d microcents in currency %s of precision %s%n"
                                    + " occurred for ad unit %s from ad network %s.",
                            adValue.getValueMicros(),
                            adValue.getCurrencyCode(),
                            adValue.getPrecisionType(),
                            mGAMBannerView.getAdUnitId(),
                            adNetworkClassName));
                    if (mDelegate != null) {
                        mDelegate.onReceivedIlrd();
                    }
                });
                if (mDelegate != null) {
                    mDelegate.onLoadedAd(GAMBannerCreativeAdapter.this);
                }
            }

            public void onAdOpened() {
                AdLog.d(LOG_TAG, "onAdOpened");
                mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
            }
        });
    }

    private void internalLoadAd() {
        AdLog.d(LOG_TAG, "internalLoadAd");
        // Each direct load builds a fresh view, so the previous one is destroyed and the delegate
        // gets onCreatedView again; the request carries no bid keywords.
        initializeGAMBannerView();
        mGAMRequest = createGAMRequest(null);
        this.mGAMBannerView.loadAd(mGAMRequest);
    }

    /**
     * Does nothing, so a load already started still reaches the listener.
     */
    public void cancelLoadAd() {
    }

    public void destroyAd() {
        AdLog.d(LOG_TAG, "destroyAd");
        if (mGAMBannerView != null) {
            mGAMBannerView.destroy();
            mGAMBannerView = null;
            mRevenueData = null;
        }
        super.destroyAd();
    }

    @Override
    public View getContent() {
        return mGAMBannerView;
    }

    /**
     * Returns null before any response has arrived and after destroyAd.
     */
    public String getNetworkRequestID() {
        if (mGAMBannerView != null && mGAMBannerView.getResponseInfo() != null) {
            return mGAMBannerView.getResponseInfo().getResponseId();
        }
        return null;
    }

    @Override
    public String getNetworkType() {
        if (mGAMBannerView != null && mGAMBannerView.getResponseInfo() != null) {
            // The base class maps the mediation adapter class name, then BAN_ADSLOT_REPORTING is
            // appended.
            return super.getNetworkType(mGAMBannerView.getResponseInfo().getMediationAdapterClassName()) + BAN_ADSLOT_REPORTING;
        }
        return null;
    }

    @Override
    public AdValue getRevenueData() {
        return mRevenueData;
    }

    public void initializeAd() {
        initializeGAMBannerView();
    }

    /**
     * The context is stored first because both paths can later build a view from it.
     */
    public void loadAd(Context context) {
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

        if (mGAMBannerView == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mMoPubBannerView is null");
            return;
        }
        
        // The bid info becomes request keywords and is loaded into the existing view without
        // recreating it, so no new onCreatedView is sent.
        mGAMRequest = createGAMRequest(buildGAMKeywords(bidInfo));
        this.mGAMBannerView.loadAd(mGAMRequest);
    }

    @Override
    public void loadBidsForAmazon(MeldelixGAMAmazonPrebidFetcher.FetcherCallback callback) {
        // The fetcher is keyed by slot type, vic and request id, and its result comes back through
        // the given callback.
        MeldelixGAMAmazonPrebidFetcher amazonGamBidFetcher = new MeldelixGAMAmazonPrebidFetcher(getAdSlotType(),getVic(), getRequestId());
        amazonGamBidFetcher.performPrebidAdLoad(callback);
    }

    /**
     * Reloads the current view with a plain request built here rather than through
     * createGAMRequest, so nothing createGAMRequest adds is included; the LineItem argument is not
     * read.
     */
    public void onReusedAd(LineItem ad) {
        AdLog.d(LOG_TAG, "onReusedAd");
        if (mGAMBannerView != null) {
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            mGAMBannerView.loadAd(adRequest);
        }
    }

    public void resetCancelFlag() {
    }

    public void showAd(AdContainer container) {
        AdLog.d(LOG_TAG, "showAd");
        // The container is stored even when there is no view, but it is asked to show only an
        // existing view.
        mContainer = container;
        if (mGAMBannerView != null) {
            mContainer.showAd(mGAMBannerView);
        }
    }
}
