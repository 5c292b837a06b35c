/*
 * An immutable pair of app id and token string; both are stored as given, with no check for null
 * or empty.
 */
package com.meldelix.sdk.mobileads.auth;

/**
 * The token of a user session, sent with every ad engine call, and the app it was issued for.
 */
public class ApiToken {
  private final String mAppId;
  private final String mToken;

  public ApiToken(String appId, String token) {
    mAppId = appId;
    mToken = token;
  }

  public String getAppId() {
    return mAppId;
  }

  public String getToken() {
    return mToken;
  }
}
