/*
 * Holds a session's token and network ids as immutable values set once in the constructor, but not
 * the player id: each call to getPlayerIdFromClientStorage reads it afresh from the private
 * SharedPreferences file, so a value the sign-in writes later is seen without building a new
 * session.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;

/**
 * An anonymous user session: its token and the player's network ids. The player id lives in the
 * app's client storage (SharedPreferences), where the sign-in keeps it.
 */
public class AnonymousSession {
  /** SharedPreferences file and key that hold the player id. */
  public static final String CLIENT_STORAGE_NAME = "com.meldelix.sdk.mobileads.auth";
  public static final String PLAYER_ID_KEY = "playerId";

  private final ApiToken mApiToken;
  private final int mSnid;
  private final String mZid;

  public AnonymousSession(ApiToken apiToken, int snid, String zid) {
    mApiToken = apiToken;
    mSnid = snid;
    mZid = zid;
  }

  public ApiToken getApiToken() {
    return mApiToken;
  }

  /**
   * @return the stored player id, or null when none has been stored.
   */
  public String getPlayerIdFromClientStorage(Context context) {
    return context.getSharedPreferences(CLIENT_STORAGE_NAME, Context.MODE_PRIVATE).getString(PLAYER_ID_KEY, null);
  }

  public int getSnid() {
    return mSnid;
  }

  public String getZid() {
    return mZid;
  }
}
