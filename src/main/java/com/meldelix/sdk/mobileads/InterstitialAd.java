/*
 * Defines the game's view of an interstitial slot. precache loads an ad and isLoaded reports
 * readiness. The show overloads present the ad, optionally taking a surface name or a
 * precachedOnly flag. The delegate setters attach the callbacks, and the activity pause and resume
 * hooks pass along the game's lifecycle.
 */
package com.meldelix.sdk.mobileads;

/**
 * An interstitial slot as the game uses it: precache, show and the delegate that hears the
 * outcome.
 */
public interface InterstitialAd {

    void precache();

    boolean isLoaded();

    /**
     * @return the first branded asset image of the loaded ad, or null.
     */
    String offerImageUrl();

    String getRequestId();

    void show();

    void show(String surfaceName);

    void show(boolean precachedOnly);

    void show(boolean precachedOnly, String surfaceName);

    void setDelegate(InterstitialAdDelegate delegate);

    void setFacebookDelegate(FacebookDelegate facebookDelegate);

    void onPauseActivity();

    void onResumeActivity();
}
