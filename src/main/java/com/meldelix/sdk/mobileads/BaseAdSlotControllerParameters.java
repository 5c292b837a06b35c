/*
 * Plain public fields with no checks or defaults: object fields stay null and mClientId stays 0
 * until set, and controllers read them as given. Subclasses add the banner container or the reward
 * credit queue.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * What every ad slot controller is built from. The manager fills it in.
 */
public class BaseAdSlotControllerParameters {
    public String mSlotName;
    public LineItem.AdSlotType mSlotType;
    public AdRemoteService mRemoteService;
    public AdReportService mReportService;
    public AdConfiguration mConfiguration;
    public ClientConfigOptions mClientConfigurationOptions;
    public String mAppId;
    public int mClientId;
    // May be null or empty.
    public Map<String, AdService> mAdServiceMap;
}
