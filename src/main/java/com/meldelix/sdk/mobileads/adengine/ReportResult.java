/*
 * Decides whether events from a failed report may be sent again; success itself is the base
 * isSuccess check.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

/**
 * report answer: any data object means the events were taken.
 */
public class ReportResult extends AdEngineResult {

  public ReportResult(SimpleHttpResponse httpResponse) {
    super(httpResponse);
  }

  /**
   * @return true when the events may be sent again: no connection (status 0), a server error
   *         (5xx) or a rejected session. Any other answer is final.
   */
  public boolean shouldRetry() {
    int statusCode = getHttpResponse().getStatusCode();
    // Examples: status 0, 500 or 503 allows a retry, while 400 or 404 is final. A 200 with an
    // AuthSessionExpired error also allows a retry.
    return statusCode == 0 || statusCode >= 500 || hasAuthSessionExpiredError() || hasCoreAuthExceptionError();
  }
}
