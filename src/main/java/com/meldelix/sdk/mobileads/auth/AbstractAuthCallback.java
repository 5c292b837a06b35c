/*
 * Subclasses supply the success and error handlers the provider reports to, while the refresh flag
 * is fixed at construction and the provider reads it back through isForceAnonAuthRefresh.
 */
package com.meldelix.sdk.mobileads.auth;

/**
 * Receives the outcome of AuthProvider.initializeUserSession.
 */
public abstract class AbstractAuthCallback {
  private final boolean mForceAnonAuthRefresh;

  /**
   * @param forceAnonAuthRefresh true asks the provider for a new token even if it has a session.
   */
  public AbstractAuthCallback(boolean forceAnonAuthRefresh) {
    mForceAnonAuthRefresh = forceAnonAuthRefresh;
  }

  public boolean isForceAnonAuthRefresh() {
    return mForceAnonAuthRefresh;
  }

  public abstract void onSuccess(AnonymousSession session);

  public abstract void onError(String message);
}
