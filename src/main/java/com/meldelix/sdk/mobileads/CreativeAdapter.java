package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * One ad creative as seen by an ad slot: it loads the ad, shows it in a container, reports
 * identity and revenue data, and releases its references on destroyAd.
 */
public interface CreativeAdapter {

    /**
     * Cancel loading the ad content.
     */
    void cancelLoadAd();

    /**
     * Inform the creative adapter to set all references to null and allow the GC. {@see BaseCreativeAdapter} override
     * for additional work.
     */
    void destroyAd();

    /**
     * Called when when the ad has to be clicked without any user interaction
     */
    void doExplicitClick();

    String getAdGroupId();

    String getAdGroupName();

    String getAdUnitFormat();

    /**
     * It's the identified of linked Partner obteined from the values set by ClientConfigurationOptions
     */
    int getClientId();

    /**
     * get parent view created by the ad adapter.
     *
     * @return View.
     */
    View getContent();

    String getCountry();

    String getCreativeId();

    int getHeight();

    String getNetworkName();

    String getNetworkRequestID();

    String getNetworkType();

    String getPrecision();

    /**
     * The value of a single impression. The base adapter derives it as CPM divided by 1000.
     */
    Double getRevenue();

    int getWidth();

    boolean isAdTranslucent();

    boolean isDirect();

    /**
     * When true, the same adapter may serve a returned creative again through onReusedAd instead
     * of being rebuilt. The base adapter returns false.
     */
    boolean isSafeToReuse();

    /**
     * When true, the slot may replace this ad with another. The base adapter returns true.
     */
    boolean isSafeToRotate();

    /**
     * Load the ad into the creative adapter.
     *
     * @param activityContext Activity context for viewing the ad.
     */
    void loadAd(Context activityContext);

    void onAdHidden();

    void onAdVisible();

    void onCallerActivityPause();
    
    void onCallerActivityResume();

    void onCloseAllowedChanged();

    /**
     * Notify the adapter that the same creative was returned. If a creative adapter
     * supports ad reuse, it should implement this method and update accordingly.
     *
     * @param ad
     */
    void onReusedAd(LineItem ad);
    
    /**
     * Request to the adapter that it needs to be closed.
     */
    void requestClose();

    /**
     * Reset the flag that was set when a request to cancel loading an ad has occurred.
     */
    void resetCancelFlag();

    /**
     * Show the ad in the provided {@link AdContainer}.
     *
     * @param container the container to show the ad.
     */
    void showAd(AdContainer container);

    void showDirectAd(String options);
    
    /**
     * Optional. The base adapter does nothing here.
     */
    void showToast(String message, int durationInSeconds);

    /**
     * Validate the ad model. If an invalid state is encountered that would prevent the ad from loading, a creative
     * adapter should update the {@link AdValidation} result.
     *
     * @return a valid {@link AdValidation} instance.
     */
    AdValidation validateAd();

}
