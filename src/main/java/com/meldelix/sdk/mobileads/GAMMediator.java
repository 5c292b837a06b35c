package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.MoPubPreinitContext;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of the Mediator interface provided by Google AdMob. initialize only stores its
 * arguments, and initializeSdkIfNecessary depends on the stored context and report service.
 */
public class GAMMediator implements Mediator {

    private static final String LOG_TAG = GAMMediator.class.getSimpleName();

    private static final String GAM_MOBILE_ADS_CLASS_NAME = "com.google.android.gms.ads.MobileAds";
    private static final String DOT_SEPARATOR = ".";

    private AdsDelegate adsDelegate;
    private AdReportService reportService;
    private Context context;

    /**
     * Creates an object providing version info
     * @param gam the class referred to
     * @return the version info class
     */
    private static VersionInfo getAdapterVersion(Class gam) throws ReflectiveOperationException, ClassCastException {
        // Get Adapter Version
        return ((Adapter) gam.getConstructor().newInstance()).getVersionInfo();
    }

    /**
     * Retrieves the adapter class by name
     * @param networkName is the network class to be retrieved
     * @return the adapter class Type
     * @throws ClassNotFoundException is thrown if the class cannot be retrieved
     */
    private static Class getGAMClass(String networkName) throws ClassNotFoundException {
        return Class.forName(networkName);
    }

    /**
     * Gets the SDK version if possible
     * @param gam the class referred to
     * @return an object containing the SDK version
     * @throws ReflectiveOperationException in case of reflection failure
     * @throws ClassCastException in case of cast failure
     */
    private static VersionInfo getSDKVersion(Class gam) throws ReflectiveOperationException, ClassCastException {
        // Get SDK Version
        return ((Adapter) gam.getConstructor().newInstance()).getSDKVersionInfo();
    }

    /**
     * Helper method to extract version info from versionInfo object
     * @param versionInfo the object referred to
     * @return the version string
     */
    private static String getVersionInfoString(VersionInfo versionInfo) {
        // Joins major, minor and micro with dots, so 20, 6 and 0 become "20.6.0".
        return versionInfo.getMajorVersion() + DOT_SEPARATOR +
                versionInfo.getMinorVersion() + DOT_SEPARATOR +
                versionInfo.getMicroVersion();
    }

    /**
     * Holds mediation networks display name and version map
     * @param adapterStatuses adapters status
     * @return map of the network name and version map
     */
    private static Map<String, Map<String, String>> networksMetaData(Map<String, AdapterStatus> adapterStatuses) {
        // A TreeMap keeps the entries sorted by adapter class name. The MobileAds SDK entry is
        // always present, even when no adapters are reported.
        Map<String, Map<String, String>> returnMap = new TreeMap<>();
        returnMap.put(GAM_MOBILE_ADS_CLASS_NAME, new HashMap<String,String>() {{
            put("sdkVersion", MobileAds.getVersionString());
        }});

        for (String adapter : adapterStatuses.keySet()) {
            // Adapters with an empty name are skipped.
            if (!TextUtils.isEmpty(adapter)) {
                // The defaults keep the fallback log line filled if the status lookup throws
                // before these values are set.
                int latency = 0;
                AdapterStatus.State initializationState = AdapterStatus.State.NOT_READY;
                try {
                    AdapterStatus adapterStatus = adapterStatuses.get(adapter);
                    latency = adapterStatus.getLatency();
                    initializationState = adapterStatus.getInitializationState();
                    // The adapter key is loaded as a fully qualified class name. Each version
                    // lookup creates its own instance through the public no-arg constructor.
                    Class adapterClassObject = getGAMClass(adapter);
                    String adapterVersion = getVersionInfoString(getAdapterVersion(adapterClassObject));
                    String sdkVersion = getVersionInfoString(getSDKVersion(adapterClassObject));
                    AdLog.i(LOG_TAG, String.format("Adapter name: %s, Descriptions: %s, Latency: %d, Adapter version: %s, SDK version:  %s",
                            adapter, initializationState, latency, adapterVersion, sdkVersion));
                    // An adapter is added only when both versions resolve. On a reflection or cast
                    // failure it is logged and left out of the returned map.
                    returnMap.put(adapter, new HashMap<String,String>() {{
                        put("sdkVersion", sdkVersion);
                        put("adapterVersion", adapterVersion);
                    }});
                } catch (ReflectiveOperationException | ClassCastException e) {
                    AdLog.i(LOG_TAG, String.format("Adapter name: %s, Descriptions: %s, Latency: %d",
                            adapter, initializationState, latency));
                    AdLog.e(LOG_TAG, "getNetworksMetadata failed for " + adapter + " with message: " + e.getMessage());
                }
            }
        }
        return returnMap;
    }


    @Override
    public void setAdsILRDDelegate(AdsILRDDelegate adsILRDDelegate) {

    }

    @Override
    public void preInitializeNetworkSdks() {

    }

    @Override
    public void initialize(Context context, MoPubPreinitContext moPubPreinitContext, AdsDelegate adsDelegate, AdReportService reportService, boolean adRevenueEnabled, MediatorContext mediatorContext) {
        AdLog.i(LOG_TAG, "Initialize");
        this.adsDelegate = adsDelegate;
        this.context = context;
        this.reportService = reportService;
    }

    @Override
    public void initializeSdkIfNecessary() {
        try {
            // GDPR consent is set on the application context before MobileAds.initialize is
            // called.
            MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context.getApplicationContext());
            // Taken before initialize, so the duration covers the whole wait until the completion
            // callback.
            final long initTime = System.currentTimeMillis();
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    long duration = System.currentTimeMillis() - initTime;

                    reportService.reportNetworksInitialized(networksMetaData(statusMap), duration, MediatorType.GAM, false);

                    // The delegate is optional, and the report above is sent whether or not it is
                    // present.
                    if (adsDelegate != null) {
                        adsDelegate.mediatorSdkInitializationFinished(MediatorType.GAM.toString(), "Mediator initialized.");
                    }
                }
            });
        }catch (Exception e) {
            // Only exceptions thrown while starting initialization land here. The completion
            // callback runs later, outside this try.
            AdLog.e(LOG_TAG, "GAM SDK failed to initialize. Reason:" +e.getMessage(), e);
        }
    }
}
