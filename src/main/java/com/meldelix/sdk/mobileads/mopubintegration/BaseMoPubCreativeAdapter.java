/*
 * Holds the slot's targeting parameters next to the base adapter state and exposes the
 * configuration ids through null-tolerant getters; getZadeTargetingKeywords turns the targeting
 * into MoPub keyword form, and the display hooks are empty because showing is left to MoPub.
 * Subclasses supply the ad object, keywords and the load call.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for MoPub creative adapters: the ids from the AdConfiguration and the slot's targeting parameters as MoPub
 * keywords. Subclasses load through loadAdForRadx.
 */
public abstract class BaseMoPubCreativeAdapter extends BaseCreativeAdapter {
    private static final String LOG_TAG = BaseMoPubCreativeAdapter.class.getSimpleName();
    private final AdTargetingParameters mAdTargetingParameters;

    BaseMoPubCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService,
                             AdTargetingParameters adTargetingParameters, AdConfiguration adConfiguration) {
        // The fourth base argument is always null from this class.
        super(lineItem, delegate, reportService, null, adConfiguration);
        mAdTargetingParameters = adTargetingParameters;
    }

    /**
     * The object the subclass keeps for the loaded ad.
     */
    public abstract Object getAdObject();

    /**
     * The keywords of the load request in MoPub form.
     */
    public abstract String getKeywords();

    public abstract Map getKeywordsMap(boolean includeOverrides);

    /**
     * Loads the ad through MoPub with the targeting keywords, plus the overrides when asked.
     */
    public abstract void loadAdForRadx(boolean includeOverrides);

    @Override
    public void doExplicitClick() {
        // Logs only when logging is enabled and otherwise does nothing; no click is reported from
        // here.
        if (AdLog.isEnabled()) AdLog.i(LOG_TAG, "Explicit click not supported by MoPub creative adapters");
    }

    public String getAppId() {
        // Each id getter tolerates a missing configuration, giving null for the strings and 0 for
        // snid.
        return mAdConfiguration == null ? null : mAdConfiguration.getAppId();
    }

    public String getPlayerId() {
        return mAdConfiguration == null ? null : mAdConfiguration.getPlayerId();
    }

    public int getSnid() {
        return mAdConfiguration == null ? 0 : mAdConfiguration.getSnid();
    }

    /**
     * The targeting parameters as MoPub keywords, each value as its string; "" without parameters.
     */
    public String getZadeTargetingKeywords() {
        // A fresh map each call, so the keywords reflect the parameters as they are now; without
        // parameters the map stays empty.
        HashMap<String, Object> targeting = new HashMap<>();
        if (mAdTargetingParameters != null) {
            mAdTargetingParameters.addToMap(targeting);
        }
        Map<String, String> keywords = new HashMap<>();
        for (Map.Entry<String, Object> entry : targeting.entrySet()) {
            // String.valueOf turns a null value into "null" and other values into their toString
            // form, for example Integer 5 into "5".
            keywords.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return MoPubUtils.convertMapToMoPubKeywords(keywords);
    }

    public String getZid() {
        return mAdConfiguration == null ? null : mAdConfiguration.getZid();
    }

    /**
     * MoPub shows its ads full screen itself, through showDirectAd.
     */
    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public void onAdHidden() {
        // Do nothing: MoPub shows its ads full screen itself.
    }

    @Override
    public void onAdVisible() {
        // Do nothing: MoPub shows its ads full screen itself.
    }
}
