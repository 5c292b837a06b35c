package com.meldelix.sdk.mobileads;

/**
 * Parameters of an interstitial slot.
 */
public class InterstitialControllerParameters extends BaseInterstitialControllerParameters {
}
