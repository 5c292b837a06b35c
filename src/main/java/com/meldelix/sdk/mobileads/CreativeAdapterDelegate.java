/*
 * The controller implements this to hear an adapter's load result, clicks, close requests and
 * direct-ad display. It also answers the adapter's queries: whether close is allowed, what volume
 * to use, and whether a URL opened. The close-delay methods let the adapter pause, resume or
 * restart the controller's close timer, or mark close as allowed.
 */
package com.meldelix.sdk.mobileads;

import android.view.View;

/**
 * What a creative adapter tells the ad slot controller that owns it. Every callback passes the
 * adapter itself, so the controller can ignore an adapter it has replaced.
 */
public interface CreativeAdapterDelegate {

    void onLoadedAd(CreativeAdapter adapter);

    void onFailedToLoadAd(CreativeAdapter adapter, String message);

    void onClickedAd(CreativeAdapter adapter);

    void onCreativeAdapterRequestClose(CreativeAdapter adapter);

    void onDisplayedDirectAd(CreativeAdapter adapter);

    void onFailedToDisplayDirectAd(CreativeAdapter adapter);

    void onDirectAdClosed(CreativeAdapter adapter);

    /**
     * onIncentivizedAdCredit and onReceivedIlrd pass no adapter, so these calls cannot be matched
     * against a replaced adapter.
     */
    void onIncentivizedAdCredit();

    void onReceivedIlrd();

    boolean isCloseAllowed();

    /**
     * @return true if the URL was opened.
     */
    boolean openURL(String url);

    void onCreatedView(View view, CreativeAdapter adapter);

    float getVolumeForAd();

    void onAdCollapsed();

    void onAdResized();

    void pauseCloseDelayTimer();

    void resumeCloseDelayTimer();

    void restartCloseDelay();

    void setCloseAllowed();

    void handleSerialW2EProceed();
}
