/*
 * Requests a bid from StandInBidder for one ad unit and turns the bid's targeting map into one
 * keyword string for the callback, or passes null when there is no bid. The slot type and request
 * id are only logged. Each performPrebidAdLoad call makes a new request, and the callback runs on
 * whatever thread the bidder calls back on.
 */
package com.meldelix.sdk.mobileads.amazon;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.standin.bidder.StandInBidder;

import java.util.Map;

/**
 * Asks the Amazon bidder for a bid on a GAM ad unit and gives the bid's targeting as GAM keywords ("key:value"
 * pairs joined by commas, the form GAMUtils.convertGAMKeywordsToMap reads).
 */
public class MeldelixGAMAmazonPrebidFetcher {

    /**
     * Hears the keywords of the bid, or null when there is no bid.
     */
    public interface FetcherCallback {
        void onResult(String keywords);
    }

    private static final String LOG_TAG = MeldelixGAMAmazonPrebidFetcher.class.getSimpleName();
    private final LineItem.AdSlotType mSlotType;
    private final String mAdUnitId;
    private final String mRequestId;

    public MeldelixGAMAmazonPrebidFetcher(LineItem.AdSlotType slotType, String adUnitId, String requestId) {
        mSlotType = slotType;
        mAdUnitId = adUnitId;
        mRequestId = requestId;
    }

    public void performPrebidAdLoad(final FetcherCallback callback) {
        AdLog.d(LOG_TAG, "performPrebidAdLoad: slotType=" + mSlotType + " adUnitId=" + mAdUnitId + " requestId=" + mRequestId);
        StandInBidder.requestBid(mAdUnitId, new StandInBidder.BidListener() {
            @Override
            public void onBid(Map<String, String> targeting) {
                // Example: targeting {"k1": "a", "k2": "b"} gives "k1:a,k2:b", in the map's
                // iteration order. An empty map gives an empty string, not null, so only onNoBid
                // signals that there is no bid.
                StringBuilder keywords = new StringBuilder();
                for (Map.Entry<String, String> entry : targeting.entrySet()) {
                    // A comma goes before every pair except the first.
                    if (keywords.length() > 0) {
                        keywords.append(',');
                    }
                    keywords.append(entry.getKey()).append(':').append(entry.getValue());
                }
                callback.onResult(keywords.toString());
            }

            @Override
            public void onNoBid() {
                AdLog.d(LOG_TAG, "No bid for " + mAdUnitId);
                callback.onResult(null);
            }
        });
    }
}
