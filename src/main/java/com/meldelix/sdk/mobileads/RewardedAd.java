/*
 * Extends InterstitialAd with the rewarded slot's reporting calls, its availability and reward
 * checks, and the RewardedAdDelegate that hears its events. Each reporting call has a form with a
 * String param and a form without one.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * A rewarded slot as the game uses it: an interstitial that earns a reward, with the calls that
 * report where the game offered it.
 */
public interface RewardedAd extends InterstitialAd {

    /**
     * The game could not offer an ad: reports it as unavailable or unfulfilled.
     */
    void didNotOfferAd();

    void didPrompt();

    void didPrompt(String param);

    void didPromptAccept();

    void didPromptAccept(String param);

    void didSurface();

    void didSurface(String param);

    void didSurfaceClick();

    void didSurfaceClick(String param);

    /**
     * @return true when an ad is loaded and ready to show.
     */
    boolean isAvailable();

    /**
     * @return the loaded ad's reward, or null.
     */
    IncentivizedReward reward();

    /**
     * Sets the delegate that receives this slot's load, display, dismissal, click and expiry
     * callbacks.
     */
    void setDelegate(RewardedAdDelegate delegate);
}
