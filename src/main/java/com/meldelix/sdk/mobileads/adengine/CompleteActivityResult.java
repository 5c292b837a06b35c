/*
 * Reads a completeActivity answer and keeps the reward when one came. An answer with errors counts
 * as answered, as long as the session was accepted.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * completeActivity answer: data {"reward": {"commerceId", "currencyId", "amount"}} when the
 * impression is validated, otherwise errors [{"code", "description", ...}]. An answer with errors
 * still counts as a successful call; its errors say why no reward came.
 */
public class CompleteActivityResult extends AdEngineResult {
  private IncentivizedReward mReward;

  public CompleteActivityResult(SimpleHttpResponse httpResponse) {
    super(httpResponse);
    // The reward is read only from an object under "reward"; otherwise getReward stays null, even
    // on success.
    JSONObject reward = mData == null ? null : mData.optJSONObject("reward");
    if (reward != null) {
      mReward = IncentivizedReward.fromJSON(reward);
    }
  }

  /**
   * @return true when the ad engine answered (with a reward or with errors) and accepted the
   *         session.
   */
  @Override
  public boolean isSuccess() {
    // Unlike the base class, errors do not fail the call. A 200 with {"errors": [{"code": 7}]} is
    // a success without a reward, while an AuthSessionExpired or CoreAuthException error fails it.
    return getHttpResponse().getStatusCode() == 200 && (mData != null || mErrors != null)
        && !hasAuthSessionExpiredError() && !hasCoreAuthExceptionError();
  }

  /**
   * @return the validated reward, or null.
   */
  public IncentivizedReward getReward() {
    return mReward;
  }

  public JSONArray getErrors() {
    return mErrors;
  }

  /**
   * @return the first error's "type" (else its code), or "HTTP <status>" when no answer came
   *         (status 0 = no connection).
   */
  public String getErrorType() {
    JSONObject error = getFirstError();
    if (error != null) {
      // Example: {"code": 7} with no type gives "7", and an error with neither type nor code gives
      // "0", since optInt defaults to 0. With no error, a 503 status gives "HTTP 503".
      return error.optString("type", Integer.toString(error.optInt("code")));
    }
    return "HTTP " + getHttpResponse().getStatusCode();
  }
}
