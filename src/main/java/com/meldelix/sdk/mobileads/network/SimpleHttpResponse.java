/*
 * Holds an immutable outcome built by one of two constructors: a received response has a null
 * error message, and a failed exchange has status 0 and a null body.
 */
package com.meldelix.sdk.mobileads.network;

/**
 * What an HTTP call received: the status code and body, or an error message when no response
 * arrived (status code 0).
 */
public class SimpleHttpResponse {
  private final int mStatusCode;
  private final String mBody;
  private final String mErrorMessage;

  /**
   * From SimpleHttpRequest the body is never null; it is "" when no stream came back.
   */
  public SimpleHttpResponse(int statusCode, String body) {
    mStatusCode = statusCode;
    mBody = body;
    mErrorMessage = null;
  }

  public SimpleHttpResponse(String errorMessage) {
    mStatusCode = 0;
    mBody = null;
    mErrorMessage = errorMessage;
  }

  public int getStatusCode() {
    return mStatusCode;
  }

  public String getBody() {
    return mBody;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }
}
