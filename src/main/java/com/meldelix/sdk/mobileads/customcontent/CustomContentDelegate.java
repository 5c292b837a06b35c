/*
 * Load results arrive as either a list of contents or a cause string; each click on a content then
 * ends in a handled or a failed callback naming the slot, line item id and URL.
 */
package com.meldelix.sdk.mobileads.customcontent;

import java.util.ArrayList;

/**
 * Tells the game the outcome of a custom content load and of a click on its content.
 */
public interface CustomContentDelegate {

    /**
     * @param customContents one entry per valid line item, in the order served.
     */
    void onLoadedCustomContent(ArrayList<CustomContent> customContents, String slotName);

    /**
     * @param cause the causeString of the AdEvent.FailedLoadAdCause.
     */
    void onFailedLoadCustomContent(String slotName, String cause);

    void onHandledClick(String slotName, long lineItemId, String uri);

    void onFailedHandleClick(String slotName, long lineItemId, String uri, String error);
}
