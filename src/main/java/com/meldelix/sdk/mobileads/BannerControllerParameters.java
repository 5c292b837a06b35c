/*
 * mAdContainer is typed as the AdContainer interface, so a BannerAdContainer fits.
 */
package com.meldelix.sdk.mobileads;

/**
 * Parameters of a banner slot: the base ones and the container the banner shows in.
 */
public class BannerControllerParameters extends BaseAdSlotControllerParameters {
    public AdContainer mAdContainer;
}
