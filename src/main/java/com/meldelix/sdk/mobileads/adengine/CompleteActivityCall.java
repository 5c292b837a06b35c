/*
 * Builds the completeActivity request from an IncentivizedCredit's impression id, slot name and
 * surface name. Its answer is read as a CompleteActivityResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

/**
 * completeActivity: params {"impressionId", "adSlotName", "surfaceName"} of the credit to validate.
 */
public class CompleteActivityCall extends AdEngineMethodCall<CompleteActivityResult> {

  public CompleteActivityCall(Context context, IncentivizedCredit credit, int clientId) {
    super("completeActivity", clientId);
    setParam("impressionId", credit.getImpressionId());
    setParam("adSlotName", credit.getAdSlotName());
    setParam("surfaceName", credit.getSurfaceName());
  }

  @Override
  public CompleteActivityResult createResult(SimpleHttpResponse response) {
    // Called on execute's worker thread with the raw response.
    return new CompleteActivityResult(response);
  }
}
