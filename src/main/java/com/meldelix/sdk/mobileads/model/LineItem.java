/*
 * Parses one served ad from JSON in a private constructor, keeping the slot name and request id it
 * was served under; every served field is final. ClientTargeting holds the server's targeting rule
 * and checks it against local values, the content list and reward are parsed into AdContent and
 * IncentivizedReward objects, and getIncentivizedCredit turns the item into a credit bound to it.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad the ad engine served for a slot, read from its JSON (keys are the getter names without
 * get/is/has, lower camel case, e.g. cpm and closeOnClickthrough; missing keys take the defaults below). The attempted-load flag is the only mutable
 * state.
 */
public class LineItem {
  public enum AdSlotType {
    Banner, Interstitial, Prestitial, Rewarded
  }

  public enum AdCreativeType {
    Image, Rich, Video, ThirdParty
  }

  /**
   * Client targeting rule: every key must be present in the local targeting map with an equal
   * value, compared as strings.
   */
  public static class ClientTargeting {
    /**
     * Keeps the JSON key order; expected values are held as strings, so a JSON number 3 or boolean
     * true is stored as "3" or "true".
     */
    private final Map<String, String> mExpected = new LinkedHashMap<>();

    ClientTargeting(JSONObject json) {
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        mExpected.put(key, json.optString(key));
      }
    }

    /**
     * Returns true for an empty rule. Local values are compared through String.valueOf, so
     * expected "3" matches an Integer 3, while a key absent from the map, or mapped to null, fails
     * the rule at once.
     */
    public boolean evaluate(HashMap<String, Object> targeting) {
      for (Map.Entry<String, String> entry : mExpected.entrySet()) {
        Object value = targeting.get(entry.getKey());
        if (value == null || !entry.getValue().equals(String.valueOf(value))) {
          return false;
        }
      }
      return true;
    }
  }

  private final String mAdSlotName;
  private final String mRequestId;
  private final String mImpressionId;
  private final long mLineItemId;
  private final long mCreativeId;
  private final AdSlotType mAdSlotType;
  private final AdCreativeType mAdCreativeType;
  private final String mProviderId;
  private final String mRedirectURL;
  private final double mCPM;
  private final int mPriority;
  private final int mPrecacheTTL;
  private final int mProviderTimeout;
  private final int mInterstitialCloseDelay;
  private final int mRotationInterval;
  private final int mRotationCap;
  private final boolean mUseThirdPartyRefreshRate;
  private final boolean mInternalFeaturesAccess;
  private final boolean mIncentivized;
  private final boolean mCloseOnClickthrough;
  private final IncentivizedReward mIncentivizedReward;
  private final String mIncentivizedCongratsMsg;
  private final int mToastDuration;
  private final Map<String, String> mWatchToEarnLocalizationMap;
  private final ClientTargeting mClientTargeting;
  private final List<AdContent> mAdContents = new ArrayList<>();
  /**
   * Starts false; set by onAttemptedLoad and cleared by resetAttemptedLoad.
   */
  private boolean mAttemptedLoad;

  private LineItem(JSONObject json, String adSlotName, String requestId) throws JSONException {
    mAdSlotName = adSlotName;
    mRequestId = requestId;
    // Optional strings read with isNull end up null when absent, unlike providerId and
    // redirectURL, which read as "".
    mImpressionId = json.isNull("impressionId") ? null : json.getString("impressionId");
    mLineItemId = json.optLong("lineItemId");
    mCreativeId = json.optLong("creativeId");
    // Missing or JSON null leaves the type null rather than throwing; a present name is matched
    // case-sensitively.
    mAdSlotType = json.isNull("adSlotType") ? null : AdSlotType.valueOf(json.getString("adSlotType"));
    mAdCreativeType = json.isNull("adCreativeType") ? null : AdCreativeType.valueOf(json.getString("adCreativeType"));
    mProviderId = json.optString("providerId");
    mRedirectURL = json.optString("redirectURL");
    // Numeric fields default to 0 when missing, except providerTimeout and interstitialCloseDelay,
    // which default to -1 so that, per their getters, the configuration decides instead of 0
    // meaning no timeout or an instant close.
    mCPM = json.optDouble("cpm", 0);
    mPriority = json.optInt("priority");
    mPrecacheTTL = json.optInt("precacheTTL");
    mProviderTimeout = json.optInt("providerTimeout", -1);
    mInterstitialCloseDelay = json.optInt("interstitialCloseDelay", -1);
    mRotationInterval = json.optInt("rotationInterval");
    mRotationCap = json.optInt("rotationCap");
    // Missing booleans read as false.
    mUseThirdPartyRefreshRate = json.optBoolean("useThirdPartyRefreshRate");
    mInternalFeaturesAccess = json.optBoolean("internalFeaturesAccess");
    mIncentivized = json.optBoolean("incentivized");
    mCloseOnClickthrough = json.optBoolean("closeOnClickthrough");
    JSONObject reward = json.optJSONObject("incentivizedReward");
    // Without an incentivizedReward object the reward is null, so getIncentivizedReward can return
    // null even when incentivized is true.
    mIncentivizedReward = reward == null ? null : IncentivizedReward.fromJSON(reward);
    mIncentivizedCongratsMsg = json.optString("incentivizedCongratsMsg");
    // A missing toastDuration reads as 0.
    mToastDuration = json.optInt("toastDuration");
    JSONObject localization = json.optJSONObject("watchToEarnLocalization");
    // Without watchToEarnLocalization the map stays null, which getWatchToEarnLocalizationMap
    // returns as is, while an empty JSON object gives an empty map.
    if (localization == null) {
      mWatchToEarnLocalizationMap = null;
    } else {
      mWatchToEarnLocalizationMap = new HashMap<>();
      Iterator<String> keys = localization.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        mWatchToEarnLocalizationMap.put(key, localization.getString(key));
      }
    }
    JSONObject targeting = json.optJSONObject("clientTargeting");
    // hasClientTargeting is false exactly when this object was missing.
    mClientTargeting = targeting == null ? null : new ClientTargeting(targeting);
    JSONArray contents = json.optJSONArray("adContents");
    // Missing adContents leaves the list empty, so hasAdContent is false; one bad entry makes the
    // whole line item fail to parse.
    for (int i = 0; contents != null && i < contents.length(); i++) {
      mAdContents.add(AdContent.fromJSON(contents.getJSONObject(i)));
    }
  }

  /**
   * Reads a line item from the ad engine's JSON. An unknown adSlotType, adCreativeType or
   * contentClass throws IllegalArgumentException.
   *
   * @param adSlotName the slot it was served for.
   * @param requestId the selectAds request it was served in.
   */
  public static LineItem fromJSON(JSONObject json, String adSlotName, String requestId) throws JSONException {
    return new LineItem(json, adSlotName, requestId);
  }

  public List<AdContent> getAdContents() {
    // A read-only view: callers cannot add or remove contents, and the list is fixed once the
    // constructor ends.
    return Collections.unmodifiableList(mAdContents);
  }

  public boolean hasAdContent() {
    return !mAdContents.isEmpty();
  }

  public AdCreativeType getAdCreativeType() {
    return mAdCreativeType;
  }

  public AdSlotType getAdSlotType() {
    return mAdSlotType;
  }

  public String getAdSlotName() {
    return mAdSlotName;
  }

  /** 0 counts as no ad. */
  public long getLineItemId() {
    return mLineItemId;
  }

  /** 0 or less counts as absent. */
  public long getCreativeId() {
    return mCreativeId;
  }

  public String getImpressionId() {
    return mImpressionId;
  }

  public String getRequestId() {
    return mRequestId;
  }

  /** "GAM", "MOPUB" or "" for first-party ads. */
  public String getProviderId() {
    return mProviderId;
  }

  public String getRedirectURL() {
    return mRedirectURL;
  }

  /** Revenue per thousand impressions. */
  public double getCPM() {
    return mCPM;
  }

  /** A lower value is a higher priority. */
  public int getPriority() {
    return mPriority;
  }

  /** Seconds; 0 or less uses the configuration. */
  public int getPrecacheTTL() {
    return mPrecacheTTL;
  }

  /** Seconds; below 0 uses the configuration, 0 means no timeout. */
  public int getProviderTimeout() {
    return mProviderTimeout;
  }

  /** Seconds; below 0 uses the configuration, 0 is closable at once. */
  public int getInterstitialCloseDelay() {
    return mInterstitialCloseDelay;
  }

  /** Seconds; 0 or less uses the configuration. */
  public int getRotationInterval() {
    return mRotationInterval;
  }

  /** 0 means no cap. */
  public int getRotationCap() {
    return mRotationCap;
  }

  public boolean getUseThirdPartyRefreshRate() {
    return mUseThirdPartyRefreshRate;
  }

  public boolean hasClientTargeting() {
    return mClientTargeting != null;
  }

  public ClientTargeting getClientTargeting() {
    return mClientTargeting;
  }

  public boolean hasInternalFeaturesAccess() {
    return mInternalFeaturesAccess;
  }

  public boolean hasAttemptedLoad() {
    return mAttemptedLoad;
  }

  /**
   * Repeated calls are harmless; the flag stays true until resetAttemptedLoad.
   */
  public void onAttemptedLoad() {
    mAttemptedLoad = true;
  }

  public void resetAttemptedLoad() {
    mAttemptedLoad = false;
  }

  public boolean isIncentivized() {
    return mIncentivized;
  }

  public boolean shouldCloseOnClickthrough() {
    return mCloseOnClickthrough;
  }

  public IncentivizedReward getIncentivizedReward() {
    return mIncentivizedReward;
  }

  /**
   * @return a new credit for this line item's reward.
   */
  public IncentivizedCredit getIncentivizedCredit() {
    // Each call makes a separate credit, so two calls give two credits whose surface names, counts
    // and flags are independent.
    return new IncentivizedCredit(this);
  }

  public String getIncentivizedCongratsMsg() {
    return mIncentivizedCongratsMsg;
  }

  /** Seconds. */
  public int getToastDuration() {
    return mToastDuration;
  }

  public Map<String, String> getWatchToEarnLocalizationMap() {
    // Returns the internal mutable map itself, or null when the JSON had no localization object.
    return mWatchToEarnLocalizationMap;
  }
}
