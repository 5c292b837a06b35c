/*
 * BannerAdContainer calls onViewShown then onAdContainerVisible on becoming visible, and
 * onAdContainerHidden then onViewHidden on hiding.
 */
package com.meldelix.sdk.mobileads;

/**
 * Hears from a BannerAdContainer when it becomes visible or hidden.
 */
public interface BannerAdContainerDelegate {

	void onAdContainerVisible(AdContainer adContainer);

	void onAdContainerHidden(AdContainer adContainer);

	void onViewShown();

	void onViewHidden();
}
