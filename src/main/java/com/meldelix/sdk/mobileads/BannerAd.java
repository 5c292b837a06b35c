/*
 * The game wires a BannerAdDelegate for slot callbacks and a second delegate. It may then click
 * the current ad or turn off its web-view interaction, and destroy comes last.
 */
package com.meldelix.sdk.mobileads;

/**
 * A banner slot as the game sees it. The slot loads and rotates on its own while its
 * BannerAdContainer is visible.
 */
public interface BannerAd {

	void setDelegate(BannerAdDelegate delegate);

	void setFacebookDelegate(FacebookDelegate delegate);

	/**
	 * Clicks the ad on screen without any user interaction.
	 */
	void doExplicitClick();

	void disableWebViewInteraction();

	/**
	 * Stops rotation and releases the ads. The banner cannot be used afterwards.
	 */
	void destroy();
}
