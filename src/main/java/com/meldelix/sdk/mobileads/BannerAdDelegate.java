/*
 * The load, display, failure and click callbacks take only the slot name. The volume query is
 * answered per slot, and onFailedMemoryThreshold takes the action before the slot name.
 */
package com.meldelix.sdk.mobileads;

/**
 * Tells the game what happens on a banner slot. Every callback gets the slot name.
 */
public interface BannerAdDelegate {

	/**
	 * @return the volume, from 0 to 1, for an expanded banner ad.
	 */
	float getVolumeForExpandedBannerAd(String slotName);

	void onLoadedAd(String slotName);

	void onDisplayedAd(String slotName);

	void onFailedAd(String slotName);

	void onClickedAd(String slotName);

	/**
	 * @param action "SHOW" when a show was refused for lack of memory.
	 */
	void onFailedMemoryThreshold(String action, String slotName);
}
