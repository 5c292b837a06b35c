// Stand-in for the Amazon bidding service that the GAM prebid asks before loading: a plain bidder. Ad units it has
// been told to bid on (setBids) get a bid with targeting keywords; every other unit gets no bid.
package com.meldelix.standin.bidder;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Answers bid requests by ad unit on the main looper.
 */
public class StandInBidder {

    /**
     * Hears the answer to one bid request.
     */
    public interface BidListener {
        /**
         * A bid: its targeting keywords, "bid_id" (fresh per bid) and "bid_price" (the unit's price, two decimals).
         */
        void onBid(Map<String, String> targeting);

        void onNoBid();
    }

    private static final Map<String, Double> sPriceByAdUnit = new HashMap<>();

    private StandInBidder() {
    }

    /**
     * Stand-in control: the ad units that get a bid, each with its price. Replaces the earlier set.
     */
    public static void setBids(Map<String, Double> priceByAdUnit) {
        sPriceByAdUnit.clear();
        sPriceByAdUnit.putAll(priceByAdUnit);
    }

    public static void requestBid(String adUnitId, final BidListener listener) {
        final Double price = sPriceByAdUnit.get(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (price == null) {
                listener.onNoBid();
                return;
            }
            Map<String, String> targeting = new LinkedHashMap<>();
            targeting.put("bid_id", UUID.randomUUID().toString());
            targeting.put("bid_price", String.format(Locale.US, "%.2f", price));
            listener.onBid(targeting);
        });
    }
}
