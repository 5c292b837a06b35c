/*
 * Callbacks a rewarded slot makes to the game. Most pass the RewardedAd itself, while a load
 * failure and a failed memory threshold identify the slot by name.
 */
package com.meldelix.sdk.mobileads;

/**
 * What a rewarded slot tells the game.
 */
public interface RewardedAdDelegate {

    void onLoadedAd(RewardedAd rewardedAd);

    void onFailedToLoadAd(String slotName);

    void onDisplayedAd(RewardedAd rewardedAd);

    void onFailedToDisplayAd(RewardedAd rewardedAd);

    void onDismissedAd(RewardedAd rewardedAd);

    void onClickedAd(RewardedAd rewardedAd);

    void onExpiredAd(RewardedAd rewardedAd);

    void onFailedMemoryThreshold(String action, String slotName, String surfaceName);
}
