package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * The game's callbacks for SDK-wide events: mediator start-up, track calls and the outcome of a
 * reward credit validated with the ad engine.
 */
public interface AdsDelegate {

    /**
     * The mediator's ad network SDK has finished initializing.
     */
    void mediatorSdkInitializationFinished(String mediatorName, String message);

    /**
     * A track call made through {@link MeldelixAdsManager#makeTrackCall}.
     */
    void onTrackCall(String counter, String kingdom, String phylum, String classString, String family, String genus,
                     String species, String value);

    /**
     * The ad engine validated the credit and granted the reward.
     */
    void onRewardValidated(IncentivizedCredit credit, IncentivizedReward reward);

    /**
     * Validating the credit failed for good.
     */
    void onRewardValidationFailed(IncentivizedCredit credit, String errorCode, String description);
}
