/*
 * Three kinds, interstitial, banner and rewarded, passed to a factory's instantiate.
 */
package com.meldelix.sdk.mobileads;

/**
 * The kind of adapter a creative adapter factory is asked for.
 */
public enum CreativeAdapterType {
    CreativeInterstitialAdapter,
    CreativeBannerAdapter,
    CreativeRewardedAdapter
}
