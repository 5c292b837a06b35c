/*
 * An immutable reward value built from JSON or directly, with hasWorth telling a reward of zero or
 * less apart from one worth giving.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONObject;

/**
 * What a rewarded ad gives: an amount of a currency of a commerce item.
 */
public class IncentivizedReward {
  private final String mCommerceId;
  private final String mCurrencyId;
  private final int mAmount;

  public IncentivizedReward(String commerceId, String currencyId, int amount) {
    mCommerceId = commerceId;
    mCurrencyId = currencyId;
    mAmount = amount;
  }

  /**
   * Reads {"commerceId", "currencyId", "amount"}.
   */
  public static IncentivizedReward fromJSON(JSONObject json) {
    // Missing keys give "" for the ids and 0 for amount, so a reward without amount has no worth.
    return new IncentivizedReward(json.optString("commerceId"), json.optString("currencyId"), json.optInt("amount"));
  }

  public String getCommerceId() {
    return mCommerceId;
  }

  public String getCurrencyId() {
    return mCurrencyId;
  }

  public int getAmount() {
    return mAmount;
  }

  /**
   * @return true when the reward gives a positive amount.
   */
  public boolean hasWorth() {
    // Negative amounts also count as worthless.
    return mAmount > 0;
  }
}
