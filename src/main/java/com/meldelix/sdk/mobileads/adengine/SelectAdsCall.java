/*
 * Sends the slot names and the request id as selectAds params. It keeps both so the result reads
 * exactly the slots that were requested.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONArray;

import java.util.List;

/**
 * selectAds: params {"slotNames": [...], "requestId"}.
 */
public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {
  private final List<String> mSlotNames;
  private final String mRequestId;

  public SelectAdsCall(Context context, List<String> slotNames, String requestId, int clientId) {
    super("selectAds", clientId);
    mSlotNames = slotNames;
    mRequestId = requestId;
    // mSlotNames keeps the caller's list itself, and createResult reads that list when the answer
    // arrives.
    setParam("slotNames", new JSONArray(slotNames));
    setParam("requestId", requestId);
  }

  @Override
  public SelectAdsResult createResult(SimpleHttpResponse response) {
    return new SelectAdsResult(response, mSlotNames, mRequestId);
  }
}
