/*
 * Callback for validating a reward credit: success carries the reward from the ad engine, failure
 * an error code and description.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Receives the outcome of validating a reward credit with the ad engine.
 */
public interface CompleteActivityListener {
  void onCompleteActivitySuccess(IncentivizedReward reward);

  void onCompleteActivityFailure(String code, String description);
}
