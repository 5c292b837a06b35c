package com.meldelix.sdk.mobileads.gamintegration;

import com.meldelix.sdk.mobileads.amazon.MeldelixGAMAmazonPrebidFetcher;

/**
 * What BiddingController asks of the adapter it collects bids for.
 */
public interface BiddingControllerDelegate {
    /**
     * Prepares the ad object before a bidding round.
     */
    void initializeAd();

    /**
     * Loads the ad with the collected bid keywords.
     */
    void loadAdForBidding(String keywords);

    /**
     * Asks Amazon for bids; the callback gets the keywords.
     */
    void loadBidsForAmazon(MeldelixGAMAmazonPrebidFetcher.FetcherCallback callback);
}
