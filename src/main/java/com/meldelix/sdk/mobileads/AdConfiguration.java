/*
 * Holds the SDK's tuning values and the session ids in one object. Almost every tuning value is a
 * final field with a fixed default and only a getter. Only the interstitial frequency and the five
 * ids have setters. Every getter returns its field directly, with no checks or conversion.
 */
package com.meldelix.sdk.mobileads;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK settings with plain defaults, plus the ids copied from the user session. Times are in
 * seconds. Values that an ad engine result or line item carries override these when set.
 */
public class AdConfiguration {
  // load and retry
  private final int mLoadTimeoutSeconds = 30;
  /**
   * The retry duration and backoff exponent are kept only as plain values here. This class does
   * not combine them into delays.
   */
  private final int mLoadRetryDurationSeconds = 2;
  private final float mLoadRetryBackoffExponent = 2.0f;
  private final boolean mRetryInterstitialLoad = true;
  private final boolean mRetryRewardedLoad = true;
  private final int mProviderTimeout = 10;
  /**
   * Seconds, so 3600 is one hour.
   */
  private final int mPrecacheTTL = 3600;
  // interstitial and banner
  private int mDefaultInterstitialAdFrequency = 100;
  private final int mDefaultInterstitialCloseDelaySeconds = 0;
  private final int mDefaultInterstitialTimeoutSeconds = 30;
  /**
   * A default in seconds. The example's banner rotates every 2 s, a value set for that slot, so a
   * slot's own value replaces this one.
   */
  private final int mDefaultBannerRotationInterval = 30;
  // selectAds
  private final int mMaxInterstitialLineItems = 5;
  private final int mMaxBannerLineItems = 5;
  private final int mMaxCustomContentLineItems = 5;
  private final int mConfigVersion = 1;
  /**
   * Starts empty, and nothing in this class adds to it.
   */
  private final List<Long> mXPromoInstalledGames = new ArrayList<>();
  /**
   * The first delay is 0.5 s and the multiplier 2.0. This class only stores them.
   */
  private final double mSelectAdsRetryDelayInitial = 0.5;
  private final double mSelectAdsRetryDelayMultiplier = 2.0;
  // rewards
  private final int mIncentivizedCreditRetryLimit = 3;
  private final int mIncentivizedCreditValidationRetryLimit = 3;
  /**
   * Zero means no default wait before the first reward validation.
   */
  private final double mIncentivizedCreditValidationInitialDelayInSeconds = 0;
  private final double mIncentivizedCreditValidationRetryDelayBase = 2.0;
  // ids
  private String mAppId;
  private String mPlayerId;
  /**
   * mSnid, mZid and the other ids start as null or 0 until their setters are called.
   */
  private int mSnid;
  private String mZid;
  private int mClientId;

  public int getLoadTimeoutSeconds() {
    return mLoadTimeoutSeconds;
  }

  public int getLoadRetryDurationSeconds() {
    return mLoadRetryDurationSeconds;
  }

  public float getLoadRetryBackoffExponent() {
    return mLoadRetryBackoffExponent;
  }

  public boolean shouldRetryInterstitialLoad() {
    return mRetryInterstitialLoad;
  }

  public boolean shouldRetryRewardedLoad() {
    return mRetryRewardedLoad;
  }

  /** Creative load timeout in seconds; 0 means none. */
  public int getProviderTimeout() {
    return mProviderTimeout;
  }

  public int getPrecacheTTL() {
    return mPrecacheTTL;
  }

  /** Percent of interstitial shows that really show; 0 or less never, 100 or more always. */
  public int getDefaultInterstitialAdFrequency() {
    return mDefaultInterstitialAdFrequency;
  }

  /**
   * Stores any int without a range check. The getter's comment says how values outside 0 to 100
   * are read.
   */
  public void setDefaultInterstitialAdFrequency(int percent) {
    mDefaultInterstitialAdFrequency = percent;
  }

  public int getDefaultInterstitialCloseDelaySeconds() {
    return mDefaultInterstitialCloseDelaySeconds;
  }

  public int getDefaultInterstitialTimeoutSeconds() {
    return mDefaultInterstitialTimeoutSeconds;
  }

  public int getDefaultBannerRotationInterval() {
    return mDefaultBannerRotationInterval;
  }

  public int getMaxInterstitialLineItems() {
    return mMaxInterstitialLineItems;
  }

  public int getMaxBannerLineItems() {
    return mMaxBannerLineItems;
  }

  public int getMaxCustomContentLineItems() {
    return mMaxCustomContentLineItems;
  }

  public int getConfigVersion() {
    return mConfigVersion;
  }

  /** Installed cross-promoted game ids; sent with selectAds when not empty. */
  public List<Long> getXPromoInstalledGames() {
    // Returns the field itself, not a copy, so a caller that changes this list changes what every
    // later read sees.
    return mXPromoInstalledGames;
  }

  public double getSelectAdsRetryDelayInitial() {
    return mSelectAdsRetryDelayInitial;
  }

  public double getSelectAdsRetryDelayMultiplier() {
    return mSelectAdsRetryDelayMultiplier;
  }

  public int getIncentivizedCreditRetryLimit() {
    return mIncentivizedCreditRetryLimit;
  }

  public int getIncentivizedCreditValidationRetryLimit() {
    return mIncentivizedCreditValidationRetryLimit;
  }

  public double getIncentivizedCreditValidationInitialDelayInSeconds() {
    return mIncentivizedCreditValidationInitialDelayInSeconds;
  }

  public double getIncentivizedCreditValidationRetryDelayBase() {
    return mIncentivizedCreditValidationRetryDelayBase;
  }

  public String getAppId() {
    return mAppId;
  }

  public void setAppId(String appId) {
    mAppId = appId;
  }

  public String getPlayerId() {
    return mPlayerId;
  }

  public void setPlayerId(String playerId) {
    mPlayerId = playerId;
  }

  public int getSnid() {
    return mSnid;
  }

  public void setSnid(int snid) {
    mSnid = snid;
  }

  public String getZid() {
    return mZid;
  }

  public void setZid(String zid) {
    mZid = zid;
  }

  public int getClientId() {
    return mClientId;
  }

  public void setClientId(int clientId) {
    mClientId = clientId;
  }
}
