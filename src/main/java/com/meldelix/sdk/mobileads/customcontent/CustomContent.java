/*
 * Wraps one line item for the game: getPayload searches its contents for the first CONTENT entry,
 * and trackAndHandleClick hands the item and its redirect URL back to the controller that built
 * this wrapper.
 */
package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * One valid line item of a custom content slot, handed to the game, which shows the content
 * itself and reports a click here.
 */
public class CustomContent {
    private final CustomContentController mController;
    private final LineItem mLineItem;

    /**
     * The slot result is not kept: the line item holds everything the game needs.
     */
    public CustomContent(CustomContentController controller, AdSlotResult adSlotResult, LineItem lineItem) {
        mController = controller;
        mLineItem = lineItem;
    }

    /**
     * The id the delegate's click callbacks name this content by.
     */
    public long getLineItemId() {
        return mLineItem.getLineItemId();
    }

    /**
     * @return the payload (for example an image URL) of the first CONTENT entry, or null when
     *         there is none.
     */
    public String getPayload() {
        // Contents are scanned in served order and the first CONTENT match wins; for [THIRDPARTY,
        // CONTENT "a", CONTENT "b"] the result is "a".
        for (AdContent content : mLineItem.getAdContents()) {
            if (AdContent.ContentClass.CONTENT.equals(content.getContentClass())) {
                return content.getPayload();
            }
        }

        return null;
    }

    /**
     * Opens the line item's redirect URL; the delegate hears onHandledClick or
     * onFailedHandleClick.
     */
    public void trackAndHandleClick() {
        // A redirectURL missing from the JSON reaches the controller as the empty string, since
        // LineItem reads it with optString.
        mController.trackAndHandleClick(mLineItem, mLineItem.getRedirectURL());
    }
}
