/*
 * Reads one AdSlotResult for each requested slot from a selectAds answer. A problem in any one
 * slot fails the whole result.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * selectAds answer: data {"requestId", "slots": {"<slot>": {AdSlotResult JSON}}}, one entry per
 * requested slot.
 */
public class SelectAdsResult extends AdEngineResult {
  private final Map<String, AdSlotResult> mAds = new LinkedHashMap<>();

  public SelectAdsResult(SimpleHttpResponse httpResponse, List<String> slotNames, String requestId) {
    super(httpResponse);
    // With no data the map stays empty, and the base isSuccess already fails.
    if (mData == null) {
      return;
    }
    try {
      // getString and getJSONObject throw when a key is missing, so a slot absent from "slots"
      // fails the whole result, not just that slot.
      String answeredRequestId = mData.getString("requestId");
      JSONObject slots = mData.getJSONObject("slots");
      for (String slotName : slotNames) {
        // Each slot result gets the request id from the answer, which may differ from the id that
        // was sent.
        mAds.put(slotName, AdSlotResult.fromJSON(slots.getJSONObject(slotName), slotName, answeredRequestId));
      }
    } catch (JSONException | IllegalArgumentException e) {
      mDataError = "Invalid selectAds data for request " + requestId + ": " + e.getMessage();
      mAds.clear();
    }
  }

  /**
   * @return the result of each requested slot in request order; empty when the call failed.
   */
  public Map<String, AdSlotResult> getAds() {
    // On success the live map is returned, so a caller's change shows in later calls; on failure
    // each call gets a new empty map.
    return isSuccess() ? mAds : new LinkedHashMap<String, AdSlotResult>();
  }
}
