/*
 * Picks the adapter by type and unpacks its constructor arguments from a loosely typed map,
 * type-checking each entry before the cast so a wrong value cannot throw ClassCastException here.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * Builds a MoPub adapter for the given type from a map of objects stored under fixed key names. Only rewarded ads
 * have a MoPub adapter in this build; other types give null.
 */
public class MoPubCreativeAdapterFactory extends CreativeAdapterFactory {
    public static CreativeAdapter instantiate(CreativeAdapterType type, Map<String, Object> objects) {
        // Any other type, null included, gives null without reading the map.
        if (type != CreativeAdapterType.CreativeRewardedAdapter) {
            return null;
        }
        LineItem ad = null;
        CreativeAdapterDelegate delegate = null;
        AdReportService reportService = null;
        AdTargetingParameters targetingParameters = null;
        // Each argument starts null and is filled only from its own key.
        AdConfiguration adConfiguration = null;
        // A missing entry, or one of the wrong type, leaves that argument null.
        if (objects.get("CreativeAdapterFactoryAd") instanceof LineItem) {
            // instanceof is false for null, so a missing key and a null value are treated the
            // same.
            ad = (LineItem) objects.get("CreativeAdapterFactoryAd");
        }
        if (objects.get("CreativeAdapterFactoryDelegate") instanceof CreativeAdapterDelegate) {
            delegate = (CreativeAdapterDelegate) objects.get("CreativeAdapterFactoryDelegate");
        }
        if (objects.get("CreativeAdapterFactoryReportService") instanceof AdReportService) {
            reportService = (AdReportService) objects.get("CreativeAdapterFactoryReportService");
        }
        // The targeting parameters are stored under the key
        // CreativeAdapterFactoryAdImpressionDetails, not a targeting-named key, so callers must
        // put them under that name.
        if (objects.get("CreativeAdapterFactoryAdImpressionDetails") instanceof AdTargetingParameters) {
            targetingParameters = (AdTargetingParameters) objects.get("CreativeAdapterFactoryAdImpressionDetails");
        }
        if (objects.get("CreativeAdapterFactoryAdConfiguration") instanceof AdConfiguration) {
            adConfiguration = (AdConfiguration) objects.get("CreativeAdapterFactoryAdConfiguration");
        }
        // A new adapter is built on every call even when all five arguments are null; no check is
        // made here that the line item or delegate is present.
        return new MoPubRewardedCreativeAdapter(ad, delegate, reportService, targetingParameters, adConfiguration);
    }
}
