package com.meldelix.sdk.mobileads.auth;

/**
 * Supplies the user session whose token the ad engine calls carry. The game hands one to the SDK
 * when it starts it.
 */
public interface AuthProvider {
  /**
   * Sets up (or reuses) the session and reports it to the callback; a forced refresh in the
   * callback asks for a new token.
   */
  void initializeUserSession(AbstractAuthCallback callback);

  /**
   * @return the current session, or null before one has been set up.
   */
  AnonymousSession getUserSession();
}
