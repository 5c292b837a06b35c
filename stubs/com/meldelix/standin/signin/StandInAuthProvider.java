// Stand-in for the sign-in service: keeps an anonymous session (player id in SharedPreferences, snid, zid, app id, token).
package com.meldelix.standin.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.ApiToken;
import com.meldelix.sdk.mobileads.auth.AuthProvider;

import java.util.UUID;

/**
 * Signs the player in anonymously: the first session stores a new player id in the app's client
 * storage, and every session gets a new token when it is created or a forced refresh is asked.
 */
public class StandInAuthProvider implements AuthProvider {
  private final Context mContext;
  private final String mAppId;
  private final int mSnid;
  private final String mZid;
  private AnonymousSession mSession;

  public StandInAuthProvider(Context context, String appId, int snid, String zid) {
    mContext = context.getApplicationContext();
    mAppId = appId;
    mSnid = snid;
    mZid = zid;
  }

  @Override
  public void initializeUserSession(AbstractAuthCallback callback) {
    if (mSession == null || callback.isForceAnonAuthRefresh()) {
      SharedPreferences storage = mContext.getSharedPreferences(AnonymousSession.CLIENT_STORAGE_NAME, Context.MODE_PRIVATE);
      if (!storage.contains(AnonymousSession.PLAYER_ID_KEY)) {
        storage.edit().putString(AnonymousSession.PLAYER_ID_KEY, UUID.randomUUID().toString()).apply();
      }
      mSession = new AnonymousSession(new ApiToken(mAppId, UUID.randomUUID().toString()), mSnid, mZid);
    }
    callback.onSuccess(mSession);
  }

  @Override
  public AnonymousSession getUserSession() {
    return mSession;
  }
}
