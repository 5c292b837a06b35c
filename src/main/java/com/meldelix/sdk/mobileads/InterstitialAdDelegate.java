/*
 * Callbacks an interstitial slot sends to the game, each keyed by slot name. They cover load
 * results, display and display failure, dismissal with whether a reward was credited, click, skip
 * and memory-threshold refusals, plus a query for the ad's volume.
 */
package com.meldelix.sdk.mobileads;

/**
 * The game's callbacks for an interstitial slot.
 */
public interface InterstitialAdDelegate {

    float getVolumeForAd(String slotName);

    void onLoadedAd(String slotName);

    void onFailedToLoadAd(String slotName);

    void onDisplayedAd(String slotName, String surfaceName);

    void onFailedToDisplayAd(String slotName, boolean creativePlayed, String surfaceName);

    void onDismissedAd(String slotName, boolean rewardCreditGranted, String surfaceName);

    void onClickedAd(String slotName, String surfaceName);

    void onSkippedAd(String slotName);

    void onFailedMemoryThreshold(String action, String slotName, String surfaceName);
}
