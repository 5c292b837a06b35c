/*
 * Callback for a selectAds request: it gets the request id and one AdSlotResult per slot, or none
 * when the call failed.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.List;

/**
 * Receives the outcome of AdRemoteService.selectAds: one result per slot, or none when the call
 * failed.
 */
public interface SelectAdsListener {
  void onSelectAdsComplete(String requestId, List<AdSlotResult> results);
}
