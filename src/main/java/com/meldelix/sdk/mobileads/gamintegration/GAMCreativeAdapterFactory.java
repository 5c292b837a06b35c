/*
 * Builds the GAM creative adapter for a requested type from a map of loosely typed arguments. Each
 * of the four keys is cast only when its value has the expected type, so a missing or mistyped
 * entry becomes null instead of throwing. Interstitial adapters are built without the
 * AdConfiguration.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

public class GAMCreativeAdapterFactory extends CreativeAdapterFactory {
    public static CreativeAdapter instantiate(CreativeAdapterType type, Map<String, Object> objects) {
        LineItem ad = null;
        CreativeAdapterDelegate delegate = null;
        AdReportService reportService = null;
        AdConfiguration adConfiguration = null;
        // Example: a String stored under CreativeAdapterFactoryAd fails the instanceof test,
        // leaves ad null, and the adapter is still built with that null.
        if (objects.get("CreativeAdapterFactoryAd") instanceof LineItem) {
            ad = (LineItem) objects.get("CreativeAdapterFactoryAd");
        }
        if (objects.get("CreativeAdapterFactoryDelegate") instanceof CreativeAdapterDelegate) {
            delegate = (CreativeAdapterDelegate) objects.get("CreativeAdapterFactoryDelegate");
        }
        if (objects.get("CreativeAdapterFactoryReportService") instanceof AdReportService) {
            reportService = (AdReportService) objects.get("CreativeAdapterFactoryReportService");
        }
        if (objects.get("CreativeAdapterFactoryAdConfiguration") instanceof AdConfiguration) {
            adConfiguration = (AdConfiguration) objects.get("CreativeAdapterFactoryAdConfiguration");
        }

        switch (type) {
            case CreativeInterstitialAdapter:
                return new GAMInterstitialCreativeAdapter(ad, delegate, reportService);
            case CreativeBannerAdapter:
                return new GAMBannerCreativeAdapter(ad, delegate, reportService, adConfiguration);
            case CreativeRewardedAdapter:
                return new GAMRewardedCreativeAdapter(ad, delegate, reportService, adConfiguration);
        }
        // Any CreativeAdapterType other than the three handled falls out of the switch and yields
        // null, so callers must handle a null adapter.
        return null;
    }
}
