/*
 * Snapshots the slot, line item and impression ids of a LineItem when it is built, together with
 * the network type and ad group passed in. toJSON turns them into the object that is stored.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is kept about the last ad shown: its slot, line item, impression and network.
 */
class AdImpressionDetails {
    private static final String LOG_TAG = AdImpressionDetails.class.getSimpleName();

    private final String mSlotName;
    private final long mLineItemId;
    private final String mImpressionId;
    private final String mNetworkType;
    private final String mAdGroupId;

    /**
     * Reads each value from the line item once. The fields are final, so later changes to the line
     * item are not reflected.
     */
    AdImpressionDetails(LineItem ad, String networkType, String adGroupId) {
        mSlotName = ad.getAdSlotName();
        mLineItemId = ad.getLineItemId();
        mImpressionId = ad.getImpressionId();
        mNetworkType = networkType;
        mAdGroupId = adGroupId;
    }

    /**
     * The form DefaultAdLocalStorage keeps.
     */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // When a put fails, the error is logged and the partly filled object is still returned, so
        // callers always get a non-null JSONObject.
        try {
            json.put("slotName", mSlotName);
            json.put("lineItemId", mLineItemId);
            json.put("impressionId", mImpressionId);
            // With org.json, putting a null value removes the key, so a null network type or ad
            // group is simply absent from the result.
            json.put("networkType", mNetworkType);
            json.put("adGroupId", mAdGroupId);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Could not write impression details", e);
        }
        return json;
    }
}
