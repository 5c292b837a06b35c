package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.view.ViewGroup;

import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentController;
import com.meldelix.sdk.mobileads.customcontent.CustomContentControllerParameters;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorFactory;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's entry point. start() creates the SDK's services and the mediator and connects them;
 * the create methods then build one controller per ad slot.
 */
public class MeldelixAdsManager {
    private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();

    /**
     * Replaced on every start and never cleared, so getInstance returns the most recently started
     * manager.
     */
    private static MeldelixAdsManager sInstance;

    // Memory stats are reported around precache and show while this is on.
    public static boolean memoryFeatureEnabled = false;
    public static boolean mopubBannerCancelBehavior = false;

    // Margin in MB that free memory must keep above the system's low-memory threshold.
    private static long sMemoryThreshold = 0;
    private static boolean sMemoryThresholdEnabled = false;
    private static boolean sAmazonPrebidEnabled = false;

    private final Activity mActivity;
    private final String mAppId;
    private final int mClientId;
    private final ClientConfigOptions mOptions;
    private final MediatorType mMediatorType;
    private final AdsDelegate mDelegate;
    private final AdConfiguration mConfiguration;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    private final IncentivizedCreditQueue mIncentivizedCreditQueue;

    private MeldelixAdsManager(Activity activity, String appId, int clientId, String unityVersion, String adEngineUrl,
                               AuthProvider authProvider, ClientConfigOptions options, MediatorType mediatorType,
                               AdsDelegate delegate) {
        mActivity = activity;
        mAppId = appId;
        mClientId = clientId;
        mOptions = options;
        mMediatorType = mediatorType;
        mDelegate = delegate;

        // The configuration starts with only the app and client ids. The remote service uses this
        // same object, and fillParameters hands it to every slot.
        mConfiguration = new AdConfiguration();
        mConfiguration.setAppId(appId);
        mConfiguration.setClientId(clientId);

        mRemoteService = new DefaultAdRemoteService(authProvider, mConfiguration, clientId, new AdTargetingParameters(),
                adEngineUrl, unityVersion);
        // The report service is built on the remote service and then registered back on it, and
        // start comes only after that, so the remote service holds the report service from its
        // first call on.
        mReportService = new DefaultAdReportService(mRemoteService);
        mRemoteService.setReportService(mReportService);
        mRemoteService.start(activity, delegate, options);

        // One queue serves the whole manager. Interstitial and rewarded slots add credits to it,
        // and its results reach the same AdsDelegate given to start.
        mIncentivizedCreditQueue = new IncentivizedCreditQueue(activity, mRemoteService, delegate);

        // MOPUB and HELIUM have no mediator class in this build; the SDK then runs without one.
        Mediator mediator = MediatorFactory.create(mediatorType);
        // MediatorFactory can return null for some types, and the rest of the setup still
        // completes without a mediator.
        if (mediator == null) {
            AdLog.e(LOG_TAG, "No mediator for " + mediatorType + ", going on without one");
        } else {
            mediator.initialize(activity, null, delegate, mReportService, false, null);
            mediator.initializeSdkIfNecessary();
        }

        if (options.isStandInAdLoadEnabled()) {
            new DefaultAdStandInLoadService(mConfiguration).start(activity, delegate, options);
        }
    }

    /**
     * Starts the SDK. A later start replaces the earlier instance.
     *
     * @param adEngineUrl the ad engine the SDK calls.
     */
    public static MeldelixAdsManager start(Activity activity, String appId, int clientId, String unityVersion,
                                           String adEngineUrl, AuthProvider authProvider, ClientConfigOptions options,
                                           MediatorType mediatorType, AdsDelegate delegate) {
        // Each start builds a new set of services. Controllers made earlier keep the old ones
        // through their parameters.
        sInstance = new MeldelixAdsManager(activity, appId, clientId, unityVersion, adEngineUrl, authProvider, options,
                mediatorType, delegate);
        return sInstance;
    }

    /**
     * @return the started instance, or null before start.
     */
    public static MeldelixAdsManager getInstance() {
        return sInstance;
    }

    public MediatorType getMediatorType() {
        return mMediatorType;
    }

    public AdRemoteService getRemoteService() {
        return mRemoteService;
    }

    public static long getMemoryThreshold() {
        return sMemoryThreshold;
    }

    public static void setMemoryThreshold(long mb) {
        sMemoryThreshold = mb;
    }

    /**
     * While enabled (and memoryFeatureEnabled is on), a precache or show is refused when free
     * memory is not above the threshold.
     */
    public static boolean isMemoryThresholdEnabled() {
        return sMemoryThresholdEnabled;
    }

    public static void setMemoryThresholdEnabled(boolean enabled) {
        sMemoryThresholdEnabled = enabled;
    }

    /**
     * @return the start's ClientConfigOptions setting; false before start.
     */
    public static boolean isRetryExpiredInterstitialEnabled() {
        return sInstance != null && sInstance.mOptions.isRetryExpiredInterstitialEnabled();
    }

    public static boolean isAmazonPrebidEnabled() {
        return sAmazonPrebidEnabled;
    }

    public static void setAmazonPrebidEnabled(boolean enabled) {
        sAmazonPrebidEnabled = enabled;
    }

    /**
     * Hands the values to the game's AdsDelegate.onTrackCall; nothing happens before start.
     */
    public static void makeTrackCall(String counter, String kingdom, String phylum, String classString, String family,
                                     String genus, String species, String value) {
        // Also skipped when start was given a null delegate.
        if (sInstance != null && sInstance.mDelegate != null) {
            sInstance.mDelegate.onTrackCall(counter, kingdom, phylum, classString, family, genus, species, value);
        }
    }

    public InterstitialAd createInterstitial(String slotName) {
        InterstitialControllerParameters parameters = new InterstitialControllerParameters();
        fillParameters(parameters, slotName, LineItem.AdSlotType.Interstitial);
        // Both the interstitial and rewarded slots get the shared credit queue, added after the
        // common fields are filled.
        parameters.mIncentivizedCreditQueue = mIncentivizedCreditQueue;
        return new InterstitialController(mActivity, parameters);
    }

    public RewardedController createRewarded(String slotName) {
        RewardedControllerParameters parameters = new RewardedControllerParameters();
        fillParameters(parameters, slotName, LineItem.AdSlotType.Rewarded);
        parameters.mIncentivizedCreditQueue = mIncentivizedCreditQueue;
        return new RewardedController(mActivity, parameters);
    }

    /**
     * Adds a banner container to the parent; the banner loads and rotates while it is visible.
     */
    public BannerAd createBanner(String slotName, ViewGroup parent) {
        BannerAdContainer container = new BannerAdContainer(mActivity);
        // The container is attached to the parent before the controller exists. setDelegate then
        // links the container's events back to the controller, which already holds the container
        // through its parameters.
        parent.addView(container);
        BannerControllerParameters parameters = new BannerControllerParameters();
        fillParameters(parameters, slotName, LineItem.AdSlotType.Banner);
        parameters.mAdContainer = container;
        BannerController controller = new BannerController(mActivity, parameters);
        container.setDelegate(controller);
        return controller;
    }

    /**
     * One interstitial controller per slot name, of which the best loaded one is shown.
     */
    public InterstitialAd createParallelInterstitials(List<String> slotNames) {
        List<InterstitialController> controllers = new ArrayList<>();
        for (String slotName : slotNames) {
            // The cast holds because createInterstitial always returns an InterstitialController.
            // N names give N independent controllers, and an empty list gives a parallel
            // controller with none.
            controllers.add((InterstitialController) createInterstitial(slotName));
        }
        // The parallel controller receives the shared remote and report services and the
        // configuration directly, in addition to what each child already holds.
        return new ParallelInterstitialController(controllers, mRemoteService, mReportService, mConfiguration);
    }

    /**
     * Custom content line items have the slot type no other controller uses, Prestitial.
     */
    public CustomContentController createCustomContent(String slotName, CustomContentDelegate delegate) {
        CustomContentControllerParameters parameters = new CustomContentControllerParameters();
        fillParameters(parameters, slotName, LineItem.AdSlotType.Prestitial);
        parameters.delegate = delegate;
        return new CustomContentController(mActivity, parameters);
    }

    private void fillParameters(BaseAdSlotControllerParameters parameters, String slotName,
                                LineItem.AdSlotType slotType) {
        // Every slot's parameters point at the same service and configuration objects, so a change
        // to mConfiguration is seen by all slots.
        parameters.mSlotName = slotName;
        parameters.mSlotType = slotType;
        parameters.mRemoteService = mRemoteService;
        parameters.mReportService = mReportService;
        parameters.mConfiguration = mConfiguration;
        parameters.mClientConfigurationOptions = mOptions;
        parameters.mAppId = mAppId;
        parameters.mClientId = mClientId;
    }
}
