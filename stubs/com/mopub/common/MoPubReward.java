// Stand-in for the MoPub SDK (rewarded ads, in the forms the SDK files call): a plain ad network, see MoPubRewardedAds.
package com.mopub.common;

/**
 * A reward: its label and amount.
 */
public class MoPubReward {
    private final String mLabel;
    private final int mAmount;

    public MoPubReward(String label, int amount) {
        mLabel = label;
        mAmount = amount;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getAmount() {
        return mAmount;
    }
}
