/*
 * Reports a first-party impression's revenue through MeldelixAdsManager.makeTrackCall, with the
 * revenue in text form as the last argument. One shared instance is used.
 */
package com.meldelix.sdk.mobileads;

/**
 * Hands the revenue of each first-party impression on to the game as a track call.
 */
class MeldelixFirstPartyAdsImpressionTracker {
    private static final MeldelixFirstPartyAdsImpressionTracker sInstance = new MeldelixFirstPartyAdsImpressionTracker();

    static MeldelixFirstPartyAdsImpressionTracker getInstance() {
        return sInstance;
    }

    void send(Double revenue) {
        // String.valueOf turns a null revenue into the text "null" instead of failing.
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "firstPartyImpression", null, null, null, null, null,
                String.valueOf(revenue));
    }
}
