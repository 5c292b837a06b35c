/*
 * Loads custom content for a single ad slot and routes clicks on it to the device.
 * loadCustomContent sends a select-ads request tagged with the controller's request id, and the
 * remote service answers through onSelectAdsComplete on this same object. That callback checks the
 * first slot result and validates each line item. It wraps the valid ones as CustomContent and
 * hands them to the delegate, or reports a failure cause, mirroring each outcome to the report
 * service. trackAndHandleClick later opens a line item's URI and tells the delegate whether that
 * worked.
 */
package com.meldelix.sdk.mobileads.customcontent;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseAdSlotController;
import com.meldelix.sdk.mobileads.SelectAdsListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CustomContentController extends BaseAdSlotController implements SelectAdsListener {
    public final static String LOG_TAG = CustomContentController.class.getSimpleName();

    /**
     * Set in the constructor and never replaced, so every load from this controller sends, and
     * matches replies against, the same id.
     */
    private String mRequestId;
    private CustomContentDelegate mDelegate;

    public CustomContentController(Activity context, CustomContentControllerParameters parameters) {
        super(context, parameters);

        AdLog.m(LOG_TAG, "contructor called " + this.getAdSlotName() + " ", this.getActivityContext());
        this.getAndUpdateRequestId();
        this.mDelegate = parameters.delegate;
    }

    /**
     * Returns the request id, creating one if none exists yet.
     * @return Request Id
     */
    protected String getAndUpdateRequestId() {
        // A random UUID is created only on the first call; later calls return that same value.
        if (null == this.mRequestId) {
            this.mRequestId = UUID.randomUUID().toString();
        }

        return this.mRequestId;
    }

    public void loadCustomContent() {
        List<String> adSlotIDs = Collections.singletonList(this.getAdSlotName());

        // Asks for at most getMaxCustomContentLineItems line items for this one slot, with this
        // controller as the listener that receives the reply.
        this.getRemoteService().selectAds(adSlotIDs, this.mRequestId, this.getLocalTargetingParameters(), this.getConfiguration().getMaxCustomContentLineItems(), this);

        mLoadStartTime = System.currentTimeMillis();

        // Inform the ad report service we're making a select ads call
        this.getReportService().reportLoadAd(this.getAdSlotName(), this.getAdSlotType(), this.mRequestId, false);
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
        // An empty reply fails at once with NoSelectAdsResult, before the request id is checked.
        if (adSlotResults.isEmpty()) {
            this.mDelegate.onFailedLoadCustomContent(this.getAdSlotName(), AdEvent.FailedLoadAdCause.NoSelectAdsResult.causeString);
            this.getReportService().reportFailedLoadAd(this.getAdSlotName(), null, this.getAdSlotType(), false,
                    System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadAdCause.NoSelectAdsResult, null, mCreativesAttempted,
                    AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never);
            return;
        }

        // Only the first slot result is used
        AdSlotResult adSlotResult = adSlotResults.get(0);
        ArrayList<CustomContent> customContents = new ArrayList<CustomContent>();
        // A result with no line items and no unfulfilled mask fails as InvalidSelectAdsResult.
        AdEvent.FailedLoadAdCause cause = AdEvent.FailedLoadAdCause.InvalidSelectAdsResult;

        // Ignore results that belong to a different request
        if (!TextUtils.equals(requestId, adSlotResult.requestId)) {
            // Neither delegate callback fires and nothing is reported for a reply tagged with
            // another request id.
            return;
        }

        int creativesAttempted = 0;

        // When an unfulfilled bitmask is present, no line item is looked at and the load fails
        // with Unfulfilled.
        if (adSlotResult.serverUnfulfilledBitmask != null) {
            cause = AdEvent.FailedLoadAdCause.Unfulfilled;
        }
        else {
            // creativesAttempted counts only valid items and is reported before each item is
            // checked: with three items where the second fails validation, reportLoadLineItem gets
            // 0, 1, 1 and two CustomContent objects are built.
            for (LineItem lineItem : adSlotResult.ads) {
                this.getReportService().reportLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime, creativesAttempted);
                AdValidation validation = this.validateAdModel(lineItem);
                if (validation.isValid()) {
                    CustomContent customContent = new CustomContent(this, adSlotResult, lineItem);
                    customContents.add(customContent);
                    creativesAttempted++;
                }
                else {
                    cause = AdEvent.FailedLoadAdCause.InvalidSelectAdsResult;
                    this.getReportService().reportFailedLoadLineItem(this.getAdSlotName(), requestId, lineItem, 0, AdEvent.FailedLoadLineItemCause.InvalidLineItem, "Line Item failed validation");
                }
            }
        }

        // Fails with the last cause set: Unfulfilled, or InvalidSelectAdsResult after a rejected
        // item or when the slot had no line items at all.
        if (customContents.isEmpty()) {
            this.mDelegate.onFailedLoadCustomContent(this.getAdSlotName(), cause.causeString);
            this.getReportService().reportFailedLoadAd(this.getAdSlotName(), null, this.getAdSlotType(), false,
                    System.currentTimeMillis() - mLoadStartTime, cause, null, mCreativesAttempted, AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never);
        } else {
            // Success is reported even if some items were rejected; the delegate gets only the
            // valid ones, in server order.
            this.mDelegate.onLoadedCustomContent(customContents, this.getAdSlotName());
            this.getReportService().reportLoadedAd(adSlotResult.ad, false, false, System.currentTimeMillis() - mLoadStartTime, 0, creativesAttempted, AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never);
        }
    }

    /**
     * Uses the line item's own slot name in the callbacks and logs, and reports a failure whenever
     * URLRedirect.open returns false.
     */
    public void trackAndHandleClick(LineItem lineItem, String uri) {
        URLRedirect urlRedirect = new URLRedirect(uri);
        if (urlRedirect.open(this.getActivityContext())) {
            this.mDelegate.onHandledClick(lineItem.getAdSlotName(), lineItem.getLineItemId(), uri);
            AdLog.v(LOG_TAG, "Handled Click on " + lineItem.getAdSlotName() + " line Item: " + lineItem.getLineItemId() + " URI: " + uri);
        } else {
            this.mDelegate.onFailedHandleClick(lineItem.getAdSlotName(), lineItem.getLineItemId(), uri, "Error opening URL");
            AdLog.e(LOG_TAG, "Failed Handle Click on " + lineItem.getAdSlotName() + " line Item: " + lineItem.getLineItemId() + "URI: " + uri);
        }
    }
}
