/*
 * Gathers Amazon prebid keywords and then asks the delegate to load one ad with them. loadBids
 * resets state and starts the fetch, and the fetch callback feeds loadAdIfReady, which triggers at
 * most one load until the next reset.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixGAMAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects prebid keywords (currently from Amazon) through the delegate before an ad is loaded.
 */
public class BiddingController {

    private static final String LOG_TAG = GAMBannerCreativeAdapter.class.getSimpleName();

    /**
     * Set by loadAd and cleared only in initialize, so after one load every later loadAdIfReady
     * call returns early until loadBids runs again.
     */
    private volatile boolean mIsLoadingAd; // Stop multiple loadAd().
    private final BiddingControllerDelegate mDelegate;
    private volatile List<String> mLoadedPrebidKeywords;


    public BiddingController(BiddingControllerDelegate delegate) {
        this.mDelegate = delegate;
    }

    private void initialize() {
        AdLog.d(LOG_TAG, "initialize");
        mDelegate.initializeAd();
        mLoadedPrebidKeywords = new ArrayList<>();
        mIsLoadingAd = false;
    }

    private void loadAd() {
        mIsLoadingAd = true;
        mDelegate.loadAdForBidding(TextUtils.join(",", mLoadedPrebidKeywords));
    }

    private void loadBidsForAmazon() {
        AdLog.d(LOG_TAG, "loadBidsForAmazon");
        mDelegate.loadBidsForAmazon(new MeldelixGAMAmazonPrebidFetcher.FetcherCallback() {
            @Override
            public void onResult(String keywords) {
                loadAdIfReady(keywords);
            }
        });
    }

    /**
     * Needs initialize to have run first, since the keyword list is created there and is null
     * before it. Synchronized with the flag check so two callbacks cannot both start a load; a
     * null or empty keyword string still triggers the load, just without adding to the list.
     */
    public synchronized void loadAdIfReady(String keywords) {
        AdLog.d(LOG_TAG, "loadAdIfReady");
        if (mIsLoadingAd) {
            return;
        }

        if (!TextUtils.isEmpty(keywords)) {
            mLoadedPrebidKeywords.add(keywords);
        }

        loadAd();
    }

    /**
     * If prebid for amazon is enabled, it will call the delegate to load bids. If it is disabled, nothing is done.
     */
    public void loadBids() {
        AdLog.d(LOG_TAG, "loadBids");

        if (!MeldelixAdsManager.isAmazonPrebidEnabled()) {
            return;
        }

        initialize();
        loadBidsForAmazon();
    }
}
