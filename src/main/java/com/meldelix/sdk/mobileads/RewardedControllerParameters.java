package com.meldelix.sdk.mobileads;

/**
 * Parameters of a rewarded slot.
 */
public class RewardedControllerParameters extends InterstitialControllerParameters {
}
