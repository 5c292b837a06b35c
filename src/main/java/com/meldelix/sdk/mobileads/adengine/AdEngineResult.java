/*
 * Reads an ad engine HTTP response into data and errors, which subclasses read further and may
 * mark through mDataError. isSuccess and getErrorMessage both test the transport, the status, the
 * body, the errors and the data in turn. The error-type checks let callers tell a rejected session
 * apart from other errors.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of an ad engine call, read from what was received. The ad engine answers with
 * status 200 and {"data": {...}} or {"errors": [{"code", "description", "type"}, ...]}; error
 * type "AuthSessionExpired" or "CoreAuthException" marks a rejected session.
 */
public class AdEngineResult {
  private static final String AUTH_SESSION_EXPIRED = "AuthSessionExpired";
  private static final String CORE_AUTH_EXCEPTION = "CoreAuthException";

  private final SimpleHttpResponse mHttpResponse;
  private String mBodyError;
  protected JSONObject mData;
  protected JSONArray mErrors;
  /** Set by a subclass when the data cannot be read. */
  protected String mDataError;

  public AdEngineResult(SimpleHttpResponse httpResponse) {
    mHttpResponse = httpResponse;
    // Only a 200 body is parsed; any other status leaves data and errors null.
    if (httpResponse.getStatusCode() == 200) {
      try {
        JSONObject body = new JSONObject(httpResponse.getBody());
        // optJSONObject and optJSONArray give null when the key is missing or holds another type,
        // so {"data": 5} counts as no data.
        mData = body.optJSONObject("data");
        mErrors = body.optJSONArray("errors");
      } catch (JSONException e) {
        mBodyError = "Malformed response body: " + e.getMessage();
      }
    }
  }

  /**
   * @return true when the ad engine answered with readable data and no errors.
   */
  public boolean isSuccess() {
    // Example: status 200 with {"data": {}} succeeds, while {"data": {}, "errors": [{}]} fails
    // because an error is present.
    return mHttpResponse.getStatusCode() == 200 && getFirstError() == null && mData != null && mDataError == null;
  }

  public SimpleHttpResponse getHttpResponse() {
    return mHttpResponse;
  }

  public boolean hasData() {
    return mData != null;
  }

  public boolean hasAuthSessionExpiredError() {
    return hasErrorType(AUTH_SESSION_EXPIRED);
  }

  public boolean hasCoreAuthExceptionError() {
    return hasErrorType(CORE_AUTH_EXCEPTION);
  }

  /**
   * @return what went wrong, or null for a successful result.
   */
  public String getErrorMessage() {
    // Checked from the transport outward, so the first failure reached names the result. The order
    // is a transport message, a non-200 status, an unreadable body, the first error's description,
    // missing data, and last mDataError, which is null for a successful result. Example: status
    // 200 with {"errors": [{"description": "Bad slot"}]} gives "Bad slot".
    if (mHttpResponse.getErrorMessage() != null) {
      return mHttpResponse.getErrorMessage();
    }
    if (mHttpResponse.getStatusCode() != 200) {
      return "HTTP status " + mHttpResponse.getStatusCode();
    }
    if (mBodyError != null) {
      return mBodyError;
    }
    JSONObject error = getFirstError();
    if (error != null) {
      return error.optString("description");
    }
    if (mData == null) {
      return "No data in the response";
    }
    return mDataError;
  }

  protected JSONObject getFirstError() {
    // optJSONObject(0) gives null for an empty array or for a first entry that is not an object.
    return mErrors == null ? null : mErrors.optJSONObject(0);
  }

  private boolean hasErrorType(String type) {
    // Every error is checked, not only the first. Entries that are not objects are skipped.
    for (int i = 0; mErrors != null && i < mErrors.length(); i++) {
      JSONObject error = mErrors.optJSONObject(i);
      if (error != null && type.equals(error.optString("type"))) {
        return true;
      }
    }
    return false;
  }
}
