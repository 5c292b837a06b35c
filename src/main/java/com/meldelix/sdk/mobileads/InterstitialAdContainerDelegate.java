/*
 * Lifecycle and close-request callbacks that a full-screen container sends its controller. Each
 * passes the container so the controller can call back into it.
 */
package com.meldelix.sdk.mobileads;

/**
 * What a full-screen container tells the controller whose ad it shows.
 */
interface InterstitialAdContainerDelegate {

    void onAdContainerCreated(AdContainer adContainer);

    void onAdContainerDestroyed(AdContainer adContainer);

    void onAdContainerVisible(AdContainer adContainer);

    void onAdContainerHidden(AdContainer adContainer);

    void onUserRequestedClose(AdContainer adContainer);
}
