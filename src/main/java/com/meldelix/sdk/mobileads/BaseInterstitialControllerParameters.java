package com.meldelix.sdk.mobileads;

/**
 * Parameters of a full-screen slot: the base ones and the queue that takes its reward credits.
 */
public class BaseInterstitialControllerParameters extends BaseAdSlotControllerParameters {
    // May be null.
    public IncentivizedCreditQueue mIncentivizedCreditQueue;
}
