/*
 * Runs one interstitial slot from ad selection to display. loadAd asks the remote service for line
 * items, and onSelectAdsComplete keeps the first slot result. loadNextCreative then walks that
 * result's line items, builds an adapter for each creative type and hands the first valid one to
 * the base class to load. Adapter callbacks and handler timers (per creative, overall load, retry
 * backoff, expiry, display, close delay) all lead back into loadNextCreative or
 * handleAdLoadFailure. Shared state lives in mAdResult, mCreativeAdapter and the load and display
 * states, and each line item's attempted-load mark stops one walk from trying it twice.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Loads and shows one interstitial slot. It requests ads, walks the returned line items in order
 * until one loads, retries with backoff, pretends to show for a share of calls, and holds back
 * closing until a delay has passed. Every timer runs on the handler.
 */
class InterstitialController
    extends BaseInterstitialController
    implements InterstitialAd, SelectAdsListener {
    private static final String LOG_TAG = InterstitialController.class.getSimpleName();
    /**
     * Passed as the failure message when the overall load timer fires before any creative has
     * loaded.
     */
    private static final String LOAD_TIMEOUT_MESSAGE = "timeout";

    // If there is no priority, use the lowest priority.
    static final int LOWEST_PRIORITY = Integer.MAX_VALUE;

    // Revenue is a double.  If there is no revenue, give it lowest priority.
    static final double LOWEST_REVENUE = 0.0;

    // Our delegate; set after construction.
    private InterstitialAdDelegate mAdDelegate;

    // Close delay variables
    private Runnable mCloseDelayRunnable = null;
    /**
     * Set only by setCloseAllowed and cleared by reset; adapters read it through isCloseAllowed
     * and are told of a change through onCloseAllowedChanged.
     */
    private boolean mCloseAllowed = false;
    /**
     * Close delay in seconds, taken from the chosen line item, or from the configuration when the
     * line item's value is negative; 0 allows closing at once.
     */
    private int mCloseDelaySec = 0;
    /**
     * Milliseconds of close delay still owed after a pause; resumeCloseDelayTimer consumes it and
     * sets it back to 0.
     */
    private long mRemainingCloseDelay = 0;
    /**
     * Wall-clock time when the close-delay timer was posted. pauseCloseDelayTimer subtracts it to
     * find how much of the delay has passed.
     */
    private long mCloseDelayStartTime = 0;

    // Diagnostics
    private long mRequestStartTime = 0;

    // Display variables
    private Runnable mDisplayTimeoutRunnable = null;

    // Loading variables
    private Runnable mCreativeLoadTimeoutRunnable = null;

    // Expiration variables
    private Runnable mExpiryTimeoutRunnable;

    /**
     * Handed on only to the internal rich-media adapter in createCreativeAdapter; destroy clears
     * it together with the main delegate.
     */
    private FacebookDelegate mFBDelegate = null;

    /**
     * Number of retry rounds since the last ad selection; onSelectAdsComplete sets it to 0, and it
     * is the exponent used for the backoff wait.
     */
    private int mRetryCount = 0;

    // fails the load when no creative loaded in time
    private final Runnable mLoadTimeoutRunnable = new Runnable() {
        // Posted by startLoadTimeout only when retries are possible, so it bounds the whole retry
        // cycle rather than a single creative.
        public void run() {
            AdLog.i(LOG_TAG, "Failed to load a creative on time");
            // The adapter that is still loading is destroyed and dropped, so a late load callback
            // from it fails the identity check in onLoadedAd.
            if (mCreativeAdapter != null) {
                mCreativeAdapter.destroyAd();
                mCreativeAdapter = null;
            }
            // Both pending timers are removed first, so neither a per-creative timeout nor a
            // queued retry can start another walk after the load has failed.
            cancelCreativeLoadTimeout();
            cancelRetryLoadWaitDelay();
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, LOAD_TIMEOUT_MESSAGE);
            // Nothing loads any more, even where continue-loading put the state back to
            // LOADING_AD, so the next precache or show resets and loads again.
            mLoadState = Interstitial.LoadState.FAILED;
        }
    };

    /**
     * Kept as one final instance so that cancelRetryLoadWaitDelay can remove exactly the pending
     * retry from the handler.
     */
    private final Runnable mRetryLoadRunnable = new Runnable() {
        public void run() {
            retryLoad();
        }
    };

    /**
     * Used only by shouldShowAd for the per-call show-or-pretend roll.
     */
    private final Random mRandom = new Random();

    // whether the next show call only pretends to show the ad
    private boolean mPretendToShowAd = !shouldShowAd();

    /**
     * The field initializers, including the first roll of mPretendToShowAd, run right after the
     * superclass constructor returns.
     */
    public InterstitialController(Context context, InterstitialControllerParameters interstitialControllerParameters) {
        super(context, interstitialControllerParameters);
    }

    /**
     * Retry needs both the configuration and the current selection result to allow it; mAdResult
     * must be non-null when this is called.
     */
    private boolean canRetryLoad() {
        return canRetryLoadForConfiguration(getConfiguration()) && mAdResult.shouldRetryLoad;
    }

    private void cancelLoadTimeout() {
        getHandler().removeCallbacks(mLoadTimeoutRunnable);
    }

    private void cancelRetryLoadWaitDelay() {
        getHandler().removeCallbacks(mRetryLoadRunnable);
    }

    /**
     * Reports the ad as discarded, with its age measured from the moment loading completed, then
     * sets the state to IDLE so that the next loadAd, which starts only from IDLE, can run.
     */
    private void discardPrecache() {
        if (mAdResult != null) {
            getReportService().reportDiscardedAd(
                mAdResult.ad,
                System.currentTimeMillis() - mLoadCompleteTime,
                AdEvent.DiscardCause.PrecacheExpired
            );
        }
        mLoadState = Interstitial.LoadState.IDLE;
        reset(true);
    }

    /**
     * Kept separate from canRetryLoad so that a subclass can apply its own configuration rule.
     */
    protected boolean canRetryLoadForConfiguration(final AdConfiguration configuration) {
        return configuration.shouldRetryInterstitialLoad();
    }

    @Override
    void cancelCloseDelay() {
        // Nulling the field after removal makes a second cancel call a no-op.
        if (mCloseDelayRunnable != null) {
            getHandler().removeCallbacks(mCloseDelayRunnable);
            mCloseDelayRunnable = null;
        }
    }

    @Override
    void cancelCreativeLoadTimeout() {
        // The field is null once the timer has been cancelled or was never started, for instance
        // when the timeout is 0 or the line item is the result's last ad.
        if (mCreativeLoadTimeoutRunnable != null) {
            // We should check autologging before constructing the string to avoid unnecessary CPU cycles
            if (AdLog.isEnabled()) {
                String lineItemIdString = null == mAdResult || null == mAdResult.ad
                                                  ? "null"
                                                  : Long.toString(mAdResult.ad.getLineItemId());
                AdLog.i(LOG_TAG, "Cancel the timeout thread for this creative with LineItem[" + lineItemIdString + "]");
            }
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    @Override
    void cancelDisplayTimeout() {
        AdLog.d(LOG_TAG, "cancelDisplayTimeout");
        // Nothing to remove if startDisplayTimeout has not run since the last cancel.
        if (mDisplayTimeoutRunnable != null) {
            getHandler().removeCallbacks(mDisplayTimeoutRunnable);
            mDisplayTimeoutRunnable = null;
        }
    }

    @Override
    void cancelExpiryTimeout() {
        AdLog.d(LOG_TAG, "cancelExpiryTimeout");
        // Also called by startExpiryTimeout before it posts a new timer, so at most one expiry
        // timer is pending at a time.
        if (mExpiryTimeoutRunnable != null) {
            getHandler().removeCallbacks(mExpiryTimeoutRunnable);
            mExpiryTimeoutRunnable = null;
        }
    }

    /**
     * Picks the adapter class from the line item's creative type. Returns null when no adapter can
     * be built, and loadNextCreative reports that case as ContentUnsupported.
     */
    CreativeAdapter createCreativeAdapter(final LineItem ad) {
        final LineItem.AdCreativeType adCreativeType = ad.getAdCreativeType();

        switch (adCreativeType) {
            case Image:
                return new ImageCreativeAdapter(
                    ad, ImageCreativeAdapter.PlacementType.Interstitial, InterstitialController.this, getReportService()
                );

            case Rich: {
                // Only line items granted internal features get the internal rich-media adapter,
                // which also receives the extra delegate.
                if (ad.hasInternalFeaturesAccess()) {
                    return new MRAIDInternalCreativeAdapter(
                        ad,
                        MRAIDWebView.PlacementType.Interstitial,
                        InterstitialController.this,
                        mFBDelegate,
                        getReportService()
                    );
                } else {
                    return new MRAIDCreativeAdapter(
                        ad, MRAIDWebView.PlacementType.Interstitial, InterstitialController.this, getReportService()
                    );
                }
            }

            case Video:
                return new VideoCreativeAdapter(ad, InterstitialController.this, getReportService());

            case ThirdParty: {
                final String providerId = ad.getProviderId();

                // With no provider id there is nothing to match against the mediator type, so no
                // adapter is built.
                if (providerId == null) {
                    AdLog.e(LOG_TAG, "createCreativeAdapter provider is null.");
                    return null;
                }

                Class creativeAdapterFactoryClass = null;
                // A factory is loaded only when the provider id matches the mediator type
                // currently set on the manager, and only for the two mediator types named here;
                // any other provider leaves the class null.
                if (null != MeldelixAdsManager.getInstance() && null != MeldelixAdsManager.getInstance().getMediatorType() &&
                    providerId.equals(MeldelixAdsManager.getInstance().getMediatorType().toString())) {
                    if (providerId.equals(MediatorType.MOPUB.toString())) {
                        creativeAdapterFactoryClass =
                            ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory");
                    } else if (providerId.equals(MediatorType.GAM.toString())) {
                        creativeAdapterFactoryClass =
                            ReflectionClass.load("com.meldelix.sdk.mobileads.gamintegration.GAMCreativeAdapterFactory");
                    }
                }

                if (creativeAdapterFactoryClass != null) {
                    // The factory receives everything by string key in one map, so these keys must
                    // match the names the factory reads.
                    final Map<String, Object> arguments = new HashMap<String, Object>();
                    arguments.put("CreativeAdapterFactoryAppID", mAppId);
                    arguments.put("CreativeAdapterFactoryAd", ad);
                    arguments.put("CreativeAdapterFactoryDelegate", InterstitialController.this);
                    arguments.put("CreativeAdapterFactoryReportService", getReportService());
                    arguments.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
                    arguments.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
                    arguments.put("CreativeAdapterFactoryClientConfigOptions", getClientConfigOptions());

                    try {
                        // Looks up a method named instantiate that takes the adapter type and the
                        // argument map.
                        final ReflectionMethod instantiateMethod = new ReflectionMethod(
                            creativeAdapterFactoryClass, "instantiate", CreativeAdapterType.class, Map.class
                        );
                        // The null receiver means the method is called as a static method of the
                        // factory class.
                        final Object creativeAdapterObject = instantiateMethod.invokeObject(
                            null, CreativeAdapterType.CreativeInterstitialAdapter, arguments
                        );
                        // Any other result, including null, is logged and no adapter is returned.
                        if (creativeAdapterObject instanceof CreativeAdapter) {
                            return (CreativeAdapter) creativeAdapterObject;
                        } else {
                            AdLog.e(
                                LOG_TAG,
                                "CreativeAdapterObject loaded through reflection is not an instance of CreativeAdapter. (Likely null)"
                            );
                        }
                    } catch (NoSuchMethodException e) {
                        AdLog.e(
                            LOG_TAG,
                            "Failed to perform reflection inside createCreativeAdapter with message: " + e.toString()
                        );
                    }
                } else {
                    AdLog.e(LOG_TAG, "CreativeAdapterFactoryClass loaded through reflection is null.");
                }
            }

            // When the third-party branch does not return an adapter it falls through to here, so
            // the generic error below is logged as well.
            default:
                break;
        }

        AdLog.e(
            LOG_TAG,
            "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]"
        );
        return null;
    }

    @Override
    public void destroy() {
        super.destroy();
        // While destruction is deferred the delegates are kept, so callbacks that still arrive can
        // reach them.
        if (!mDestroyDeferred) {
            mAdDelegate = null;
            mFBDelegate = null;
        }
    }

    public InterstitialAdDelegate getDelegate() {
        return mAdDelegate;
    }

    /**
     * Only adapters derived from BaseCreativeAdapter expose their line item; for any other
     * adapter, or none, the result is null.
     */
    private LineItem getCreativeLineItem() {
        return (mCreativeAdapter instanceof BaseCreativeAdapter) ? ((BaseCreativeAdapter) mCreativeAdapter).mAd : null;
    }

    /**
     * With no line item the result is the largest int value, which LOWEST_PRIORITY marks as the
     * lowest priority.
     */
    int getPriority() {
        int priority;
        final LineItem lineItem = getCreativeLineItem();
        if (null != lineItem) {
            priority = lineItem.getPriority();
        } else {
            priority = LOWEST_PRIORITY;
        }
        return priority;
    }

    /**
     * The timeout in the selection result wins when it is positive; otherwise the configuration
     * value is used. For example, 0 in the result and 30 in the configuration gives 30000 ms.
     */
    private long getLoadTimeoutMS() {
        long loadTimeoutSeconds = mAdResult.loadTimeoutSeconds;
        if (loadTimeoutSeconds <= 0) {
            loadTimeoutSeconds = getConfiguration().getLoadTimeoutSeconds();
        }
        return loadTimeoutSeconds * 1000;
    }

    /**
     * The TTL is in seconds; the line item's own value is used only when it is positive, otherwise
     * the configuration default applies.
     */
    private int getPrecacheTTL() {
        if ((mAdResult == null) || (mAdResult.ad == null) || (mAdResult.ad.getPrecacheTTL() <= 0)) {
            return getConfiguration().getPrecacheTTL();
        } else {
            return mAdResult.ad.getPrecacheTTL();
        }
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Wait is duration × exponent^retryCount seconds, each taken from the selection result when
     * positive, otherwise from the configuration.
     */
    private long getRetryWaitDurationMS(final int retryCount) {
        final AdConfiguration configuration = getConfiguration();
        final long configDurationSeconds = configuration.getLoadRetryDurationSeconds();
        final float configBackoffExponent = configuration.getLoadRetryBackoffExponent();
        final long durationSeconds = mAdResult.loadRetryDurationSeconds;
        final float backoffExponent = mAdResult.loadRetryBackoffExponent;
        // The product is cast to long before multiplying by 1000, which drops fractional seconds.
        // With 5 s and exponent 1.5: retry 0 gives 5000 ms, retry 1 gives 7.5 s truncated to 7000
        // ms, retry 2 gives 11.25 s truncated to 11000 ms.
        return ((long) (((durationSeconds > 0) ? durationSeconds : configDurationSeconds) *
                        Math.pow((backoffExponent > 0) ? backoffExponent : configBackoffExponent, retryCount))) *
               1000;
    }

    /**
     * Falls back to LOWEST_REVENUE (0.0) when there is no adapter or it has no revenue value.
     */
    double getRevenue() {
        double revenue;
        if (null != mCreativeAdapter && null != mCreativeAdapter.getRevenue()) {
            revenue = mCreativeAdapter.getRevenue();
        } else {
            revenue = LOWEST_REVENUE;
        }
        return revenue;
    }

    @Override
    public float getVolumeForAd() {
        // Without a delegate the ad plays at full volume (1.0).
        return (null == mAdDelegate) ? 1.0f : mAdDelegate.getVolumeForAd(getAdSlotName());
    }

    @Override
    public boolean isCloseAllowed() {
        return mCloseAllowed;
    }

    @Override
    public boolean isLoaded() {
        // AD_READY is the only state that counts as loaded.
        return getLoadState() == Interstitial.LoadState.AD_READY;
    }

    @Override
    protected void loadAd() {
        // A load already in progress, finished or failed is left alone; precache and
        // discardPrecache move the state back to IDLE when a new load is wanted.
        if (getLoadState() != Interstitial.LoadState.IDLE) {
            return;
        }
        setInternalStatesToLoading();
        // A fresh request id is taken for each load, and onSelectAdsComplete drops any reply that
        // carries a different id.
        getAndUpdateRequestId();
        mRequestStartTime = System.currentTimeMillis();
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, isPrecachingForLoad());
        // Asks for this single slot, capped at the configured maximum number of line items; the
        // reply comes back to onSelectAdsComplete through this listener.
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId, getLocalTargetingParameters(),
                                     getConfiguration().getMaxInterstitialLineItems(), this);
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted, mSurfaceName);
        }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName(), mSurfaceName);
        }
    }

    @Override
    void notifyDelegateFailedMemoryThreshold(String action) {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedMemoryThreshold(action, getAdSlotName(), mSurfaceName);
        }
    }

    @Override
    void notifyDelegateFailedToDisplayAd(final boolean creativePlayed) {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName(), creativePlayed, mSurfaceName);
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateSkippedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onSkippedAd(getAdSlotName());
        }
    }

    @Override
    public String offerImageUrl() {
        if (null == mAdResult) {
            return null;
        }

        final LineItem ad = mAdResult.ad;
        // An offer image is exposed only once the ad is fully loaded.
        if (null == ad || !isLoaded()) {
            return null;
        }

        final List<AdContent> adContents = ad.getAdContents();
        // Returns the payload of the first branded asset whose payload is non-empty; null entries
        // and other content classes are skipped.
        for (final AdContent adContent : adContents) {
            if (null != adContent) {
                if (adContent.getContentClass() == AdContent.ContentClass.BRANDED_ASSET) {
                    if (!TextUtils.isEmpty(adContent.getPayload())) {
                        return adContent.getPayload();
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onAdCollapsed() {
    }

    @Override
    public void onAdResized() {
    }

    @Override
    public void onClickedAd(final CreativeAdapter creativeAdapter) {
        // The delegate hears about the click only for line items whose slot type is interstitial;
        // the base class handles the click in every case.
        if (mAdResult.ad.getAdSlotType().equals(LineItem.AdSlotType.Interstitial)) {
            if (mAdDelegate != null) {
                mAdDelegate.onClickedAd(getAdSlotName(), mSurfaceName);
            }
        }
        super.onClickedAd(creativeAdapter);
    }

    @Override
    public void onFailedToLoadAd(final CreativeAdapter creativeAdapter, final String message) {
        // Callbacks from an adapter that has since been replaced or destroyed are ignored, so they
        // cannot disturb the current load.
        if (mCreativeAdapter != creativeAdapter) {
            return;
        }

        // The failed creative's own timer must not fire later and start a second walk.
        cancelCreativeLoadTimeout();

        // Non-third-party failures set the slot-level cause and are reported without the line
        // item; third-party failures are reported against the line item as a provider failure.
        if (mAdResult == null || mAdResult.ad == null ||
            mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(
                getAdSlotName(),
                mRequestId,
                null,
                System.currentTimeMillis() - mLoadStartTime,
                AdEvent.FailedLoadLineItemCause.LoadContentFailed,
                message
            );
        } else {
            // Records that a provider failed, without changing mFailedLoadAdCause.
            mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(
                mAdResult.ad,
                System.currentTimeMillis() - mLoadStartTime,
                AdEvent.FailedLoadLineItemCause.ProviderFailed,
                message
            );
        }

        // Falls back to the next untried line item, which may lead to a retry or a final failure.
        loadNextCreative();
    }

    @Override
    public void onLoadedAd(final CreativeAdapter creativeAdapter) {
        // Same stale-adapter guard as onFailedToLoadAd.
        if (mCreativeAdapter != creativeAdapter) {
            return;
        }
        // A creative has loaded, so the overall load timer must not fail it later; the expiry
        // clock starts from this moment.
        cancelLoadTimeout();
        startExpiryTimeout();
        super.onLoadedAd(creativeAdapter);
    }

    @Override
    public void onPauseActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityPause();
        }
    }

    @Override
    public void onResumeActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityResume();
        }
    }

    @Override
    public void onSelectAdsComplete(final String requestId, final List<AdSlotResult> adSlotResults) {
        // The trace call is made before the request id check, so replies to stale requests are
        // traced too.
        MeldelixAdsManager.makeTrackCall("ZADE_tracing",
                                      "i12_selectAdsDidComplete",
                                      getAdSlotName(),
                                      null,
                                      null,
                                      null,
                                      Integer.toString(adSlotResults.size()),
                                      Long.toString(System.currentTimeMillis() - mRequestStartTime));

        // A null or different id means this reply belongs to an older request, and it is dropped.
        if (null == mRequestId || !mRequestId.equals(requestId)) {
            return;
        }

        // Only the first slot result is used, since loadAd requests a single slot.
        mAdResult = null;
        if (adSlotResults.size() > 0) {
            mAdResult = adSlotResults.get(0);
        }

        if (mAdResult == null) {
            // An empty result list counts as no selection result.
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");
        } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
            // A non-empty unfulfilled bitmask from the server means no ad for this slot, and the
            // server's error message is passed on.
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);
        } else {
            // Each new selection starts its backoff from the base duration.
            mRetryCount = 0;

            // the overall load timeout only applies when retries are possible
            if (canRetryLoad()) {
                startLoadTimeout();
            }
            // This is the cause reported if every line item is skipped without setting a more
            // specific one.
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
            loadNextCreative();
        }
    }

    @Override
    public void pauseCloseDelayTimer() {
        // Example: a 5 s delay paused 2000 ms after it started leaves 3000 ms for
        // resumeCloseDelayTimer to post.
        final long elapsedTime = System.currentTimeMillis() - mCloseDelayStartTime;
        // If the delay has already run out, the result is 0 or negative and resume posts nothing;
        // closing was already allowed by the timer.
        mRemainingCloseDelay = (mCloseDelaySec * 1000L) - elapsedTime;
        cancelCloseDelay();
    }

    @Override
    public void precache() {
        // A failed slot is reset and loads again; an expired precache is discarded and reloads;
        // any other state except IDLE means a load is under way or done, and the call returns.
        if (getLoadState() == Interstitial.LoadState.FAILED) {
            reset(true);
        } else if (isPrecacheExpired()) {
            discardPrecache();
        } else if (getLoadState() != Interstitial.LoadState.IDLE) {
            return;
        }

        // a pretended show still reports a loaded ad
        if (mPretendToShowAd) {
            // The load below still runs, so a real ad is ready once a later show stops pretending.
            notifyDelegateLoadedAd();
        }

        // When the memory feature is on, memory is measured before and after loading, and loading
        // is refused when the threshold check is enabled and fails.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());
            // Get memory stats and report
            Long availablePss;
            Long usedPss;
            Long thresholdPss;
            Long totalDeviceMem;
            Boolean isWithinMemoryThreshold;
            String message;

            HashMap<String, Object> memoryMap =
                MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + getAdSlotName());

            usedPss = (Long) memoryMap.get(MemoryUtils.USED_PSS);
            availablePss = (Long) memoryMap.get(MemoryUtils.AVAILABLE_PSS);
            thresholdPss = (Long) memoryMap.get(MemoryUtils.THRESHOLD_PSS);
            totalDeviceMem = (Long) memoryMap.get(MemoryUtils.TOTAL_DEVICE_MEM);
            isWithinMemoryThreshold = (Boolean) memoryMap.get(MemoryUtils.IS_WITHIN_MEMORY_THRESHOLD);
            message = (String) memoryMap.get(MemoryUtils.MESSAGE);

            getReportService().reportMemoryStats(getAdSlotName(),
                                                 null,
                                                 AdEvent.MemoryState.BeforePrecache,
                                                 usedPss,
                                                 availablePss,
                                                 MeldelixAdsManager.getMemoryThreshold(),
                                                 thresholdPss,
                                                 totalDeviceMem,
                                                 message);

            // The failure reaches the delegate through handleAdLoadFailure, and loadAd is never
            // called.
            if (MeldelixAdsManager.isMemoryThresholdEnabled() && !isWithinMemoryThreshold) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold, message);
                return;
            }
        }
        // Only starts a request when the state is IDLE.
        loadAd();
        // These stats are taken right after the request has been sent, not after the creative
        // finishes loading.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            Long availablePss;
            Long usedPss;
            Long thresholdPss;
            Long totalDeviceMem;
            String message;
            HashMap<String, Object> memoryMap = MemoryUtils.getWithinMemoryThresholdInfo(
                getActivityContext(), "After precaching " + getAdSlotName()
            );

            usedPss = (Long) memoryMap.get(MemoryUtils.USED_PSS);
            availablePss = (Long) memoryMap.get(MemoryUtils.AVAILABLE_PSS);
            thresholdPss = (Long) memoryMap.get(MemoryUtils.THRESHOLD_PSS);
            totalDeviceMem = (Long) memoryMap.get(MemoryUtils.TOTAL_DEVICE_MEM);
            message = (String) memoryMap.get(MemoryUtils.MESSAGE);

            getReportService().reportMemoryStats(getAdSlotName(),
                                                 null,
                                                 AdEvent.MemoryState.AfterPrecache,
                                                 usedPss,
                                                 availablePss,
                                                 MeldelixAdsManager.getMemoryThreshold(),
                                                 thresholdPss,
                                                 totalDeviceMem,
                                                 message);
        }
    }

    @Override
    protected void reset(final boolean cancelTimeouts) {
        // This class's own timers are removed before the base reset so that none of them can fire
        // into a cleared state.
        cancelRetryLoadWaitDelay();
        cancelLoadTimeout();
        cancelExpiryTimeout();
        super.reset(cancelTimeouts);

        // Every reset rolls again whether the next show is real or pretended.
        mPretendToShowAd = !shouldShowAd();
        mCloseAllowed = false;
    }

    @Override
    public void restartCloseDelay() {
        // The pending timer is removed first so that two close timers never run at once.
        cancelCloseDelay();
        startCloseDelay();
    }

    @Override
    public void resumeCloseDelayTimer() {
        // Nothing is posted when no delay remains; the remainder is cleared either way so a second
        // resume does nothing.
        if (mRemainingCloseDelay > 0) {
            mCloseDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    setCloseAllowed();
                }
            };
            getHandler().postDelayed(mCloseDelayRunnable, mRemainingCloseDelay);
        }
        mRemainingCloseDelay = 0;
    }

    @Override
    public void setCloseAllowed() {
        // The adapter is told so it can update its close control.
        mCloseAllowed = true;
        if (null != mCreativeAdapter) {
            mCreativeAdapter.onCloseAllowedChanged();
        }
    }

    @Override
    public void setDelegate(final InterstitialAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    @Override
    public void setFacebookDelegate(final FacebookDelegate facebookDelegate) {
        mFBDelegate = facebookDelegate;
    }

    protected boolean shouldShowAd() {
        final int defaultInterstitialAdFrequency = getConfiguration().getDefaultInterstitialAdFrequency();
        // A frequency of 0 or less always pretends; 100 or more always shows.
        if (defaultInterstitialAdFrequency <= 0) {
            return false;
        }
        if (defaultInterstitialAdFrequency >= 100) {
            return true;
        }

        // rand will be [1, 100]
        final int rand = mRandom.nextInt(100) + 1;
        return rand <= defaultInterstitialAdFrequency;
    }

    @Override
    public void show() {
        show(null, false, null);
    }

    public void show(final Activity activity) {
        show(activity, false, null);
    }

    public void show(final Activity activity, final String surfaceName) {
        show(activity, false, surfaceName);
    }

    @Override
    protected void show(final Activity activity, final boolean overrideClientTargets, final String surfaceName) {
        // Only one show runs at a time; calls made while an ad is displaying are ignored.
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            return;
        }

        // fudge the show call
        if (mPretendToShowAd == true) {
            // Reports and notifies a skip instead of displaying. The loaded ad and its state are
            // kept for the next call, and a new roll decides that call.
            getReportService().reportSkippedAd(getAdSlotName(), getAdSlotType());
            notifyDelegateSkippedAd();
            mPretendToShowAd = !shouldShowAd();
            return;
        }

        // Same steps as discardPrecache; afterwards the state is IDLE and the base show starts
        // from a fresh load.
        if (isPrecacheExpired()) {
            getReportService().reportDiscardedAd(
                mAdResult.ad,
                System.currentTimeMillis() - mLoadCompleteTime,
                AdEvent.DiscardCause.PrecacheExpired
            );
            mLoadState = Interstitial.LoadState.IDLE;
            reset(true);
        }

        // a newly started client-targeted creative clears the override
        boolean calculatedOverrideClientTargets = overrideClientTargets;
        // Client-targeted line items, skipped while the slot was idle, get their chance now that a
        // show has been requested.
        if (tryLoadingClientTargetedCreative()) {
            calculatedOverrideClientTargets = false;
        }

        super.show(activity, calculatedOverrideClientTargets, surfaceName);
    }

    @Override
    public void show(final String surfaceName) {
        show(null, false, surfaceName);
    }

    @Override
    public void show(final boolean overrideClientTargets) {
        show(null, overrideClientTargets, null);
    }

    @Override
    public void show(final boolean overrideClientTargets, final String surfaceName) {
        show(null, overrideClientTargets, surfaceName);
    }

    @Override
    protected void startCloseDelay() {
        mCloseDelayRunnable = new Runnable() {
            @Override
            public void run() {
                setCloseAllowed();
            }
        };
        // With no delay, closing is allowed at once and the start time is left as it was.
        if (mCloseDelaySec > 0) {
            getHandler().postDelayed(mCloseDelayRunnable, mCloseDelaySec * 1000L);
            mCloseDelayStartTime = System.currentTimeMillis();
        } else {
            setCloseAllowed();
        }
    }

    @Override
    void startCreativeLoadTimeout() {
        // A negative provider timeout means the line item has none and the configuration value is
        // used; a result of 0 starts no timer.
        int loadTimeout = mAdResult.ad.getProviderTimeout();
        if (loadTimeout < 0) {
            loadTimeout = getConfiguration().getProviderTimeout();
        }
        // No timer is started for the result's last ad.
        if (loadTimeout > 0 && mAdResult.ad != mAdResult.lastAd) {
            // We should check autologging before constructing the string to avoid unnecessary CPU cycles
            if (AdLog.isEnabled()) {
                String lineItemIdString = null == mAdResult || null == mAdResult.ad
                                                  ? "null"
                                                  : Long.toString(mAdResult.ad.getLineItemId());
                AdLog.i(LOG_TAG, "Start to load this creative with LineItem[" + lineItemIdString + "] with timeout " +
                                         loadTimeout + "s");
            }
            mCreativeLoadTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onCreativeLoadTimeout();
                }
            };
            // The cast to long comes before multiplying, so large second counts do not overflow
            // int.
            getHandler().postDelayed(mCreativeLoadTimeoutRunnable, (long) loadTimeout * 1000);
        } else {
            AdLog.i(LOG_TAG, "Not Starting Creative load time out");
        }
    }

    @Override
    void startDisplayTimeout() {
        // The configured seconds are converted to milliseconds as long.
        final long defaultInterstitialTimeoutMS = getConfiguration().getDefaultInterstitialTimeoutSeconds() * 1000L;
        AdLog.d(LOG_TAG, "startDisplayTimeout: " + defaultInterstitialTimeoutMS);
        mDisplayTimeoutRunnable = new Runnable() { public void run() { onDisplayTimeout(); } };
        getHandler().postDelayed(mDisplayTimeoutRunnable, defaultInterstitialTimeoutMS);
    }

    @Override
    void startExpiryTimeout() {
        // Only used when expired interstitials are re-precached; otherwise isPrecacheExpired
        // checks expiry at show and precache time.
        if (!MeldelixAdsManager.isRetryExpiredInterstitialEnabled()) {
            return;
        }
        // A creative loaded again (a client-targeted restart) replaces the earlier expiry.
        cancelExpiryTimeout();
        // Converted from the TTL in seconds; for example a TTL of 3600 gives 3600000 ms.
        long ttlMS = 1000L * getPrecacheTTL();
        AdLog.d(LOG_TAG, "startExpiryTimeout: " + ttlMS);
        mExpiryTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                retryPrecache();
            }
        };
        // Like every other timer it runs on the handler, so retryPrecache and everything it calls
        // stay on the handler's thread.
        getHandler().postDelayed(mExpiryTimeoutRunnable, ttlMS);
    }

    private boolean isPrecacheExpired() {
        // When the expiry timer is enabled it handles expiry itself, so this check always reports
        // false.
        if (MeldelixAdsManager.isRetryExpiredInterstitialEnabled()) {
            return false;
        }

        // Only a fully loaded ad can expire.
        if ((mAdResult == null) || (mAdResult.ad == null) || (mLoadState != Interstitial.LoadState.AD_READY)) {
            return false;
        }

        // check time travel
        long elapsedTime = System.currentTimeMillis() - mLoadCompleteTime;
        // A negative elapsed time means the clock moved backwards, and the ad is treated as
        // expired.
        if (elapsedTime < 0) {
            return true;
        }
        long showTime = System.currentTimeMillis() - mLoadStartTime;
        if (showTime < 0) {
            return true;
        }

        int defaultTTL = getPrecacheTTL();
        // Whole seconds since the load finished must exceed the TTL. With a TTL of 3600, an age of
        // 3600999 ms gives 3600 and is kept, while 3601000 ms gives 3601 and expires.
        return (elapsedTime / 1000L) > defaultTTL;
    }

    private void loadNextCreative() {
        boolean foundAd = false;
        if (null == mAdResult) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");
            return;
        }

        // A result with no line items fails with the server's error message.
        if (null == mAdResult.ads || mAdResult.ads.size() == 0) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);
            return;
        }

        // Line items are tried in list order, and the walk stops at the first one whose adapter
        // passes validation.
        for (LineItem ad : mAdResult.ads) {
            // while idle, client-targeted line items are left for show time
            if (getDisplayState() == Interstitial.DisplayState.IDLE && ad.hasClientTargeting()) {
                continue;
            }
            // Line items already tried in this round are skipped; retryLoad clears the marks for a
            // new round.
            if (ad.hasAttemptedLoad()) {
                continue;
            }

            // Marked before any check, so a line item that fails below is not tried again in the
            // same round.
            ad.onAttemptedLoad();

            // A line item whose client targeting does not match is skipped, and the flag records
            // that targeting ruled one out.
            if (!isClientTargetingValid(ad)) {
                mClientTargetingFailed = true;
                continue;
            }

            // got one
            getReportService().reportLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
            mCreativesAttempted++;

            // The line item model is checked before an adapter is built; a failure moves on to the
            // next line item.
            AdValidation adValidation = validateAdModel(ad);
            if (!adValidation.isValid()) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(ad,
                                                            System.currentTimeMillis() - mLoadStartTime,
                                                            AdEvent.FailedLoadLineItemCause.InvalidLineItem,
                                                            adValidation.errorMessage);
                continue;
            }

            // create the adapter
            final CreativeAdapter newCreativeAdapter = createCreativeAdapter(ad);
            if (newCreativeAdapter == null) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(ad,
                                                            System.currentTimeMillis() - mLoadStartTime,
                                                            AdEvent.FailedLoadLineItemCause.ContentUnsupported,
                                                            "could not create adapter");
                continue;
            }

            // validate the creative adapter
            AdValidation creativeValidation = newCreativeAdapter.validateAd();
            // An adapter whose creative fails validation is destroyed before moving on, so it is
            // never kept.
            if (!creativeValidation.isValid()) {
                if (newCreativeAdapter != null) {
                    newCreativeAdapter.destroyAd();
                }
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(ad,
                                                            System.currentTimeMillis() - mLoadStartTime,
                                                            AdEvent.FailedLoadLineItemCause.InvalidContent,
                                                            creativeValidation.errorMessage);
                continue;
            }

            // usable creative found
            foundAd = true;

            // The close delay comes from the chosen line item, or from the configuration when it
            // is negative.
            mCloseDelaySec = ad.getInterstitialCloseDelay();
            if (mCloseDelaySec < 0) {
                mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
            }

            // Any previous adapter is destroyed before being replaced, so only one adapter is held
            // at a time.
            if (null != mCreativeAdapter) {
                onBeforeDestroy(mCreativeAdapter);
                mCreativeAdapter.destroyAd();
                mCreativeAdapter = null;
            }
            mCreativeAdapter = newCreativeAdapter;
            // mAdResult.ad always names the line item of the current adapter; the timeout paths
            // and reports read it.
            mAdResult.ad = ad;
            onCreatedCreativeAdapter(mCreativeAdapter);
            break;
        }

        MeldelixAdsManager.makeTrackCall("ZADE_tracing",
                                      "i12_loadNextCreative",
                                      getAdSlotName(),
                                      (foundAd) ? ("foundAd") : ("failed"),
                                      null,
                                      null,
                                      null,
                                      Integer.toString(mCreativesAttempted));

        // A found creative starts loading; otherwise a retry is queued only while nothing is
        // displaying, and in every other case the load fails with the last recorded cause.
        if (foundAd) {
            loadAdCreative();
        } else if (canRetryLoad() && (mDisplayState == Interstitial.DisplayState.IDLE)) {
            waitAndRetryLoad();
        } else {
            handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
        }
    }

    private void onCreativeLoadTimeout() {
        // A per-creative timer that fires after the load has finished or failed does nothing.
        if (getLoadState() != Interstitial.LoadState.LOADING_AD) {
            return;
        }

        // We should check autologging before constructing the string to avoid unnecessary CPU cycles
        if (AdLog.isEnabled()) {
            String lineItemIdString =
                null == mAdResult || null == mAdResult.ad ? "null" : Long.toString(mAdResult.ad.getLineItemId());
            AdLog.i(LOG_TAG, "Failed to load this creative with LineItem[" + lineItemIdString + "] due to timeout");
        }

        // Reported as a content timeout on the current line item, then the walk goes on to the
        // next one.
        getReportService().reportFailedLoadLineItem(mAdResult.ad,
                                                    System.currentTimeMillis() - mLoadStartTime,
                                                    AdEvent.FailedLoadLineItemCause.LoadContentTimeout,
                                                    "onCreativeLoadTimeout");
        loadNextCreative();
    }

    private void onDisplayTimeout() {
        AdLog.d(LOG_TAG, "onDisplayTimeout");
        // An abandonment is reported only while a creative is loading; the load fails in every
        // case.
        if ((mLoadState == Interstitial.LoadState.LOADING_AD) && (mCreativeAdapter != null) && (mAdResult != null)) {
            getReportService().reportFailedLoadLineItem(mAdResult.ad,
                                                        System.currentTimeMillis() - mLoadStartTime,
                                                        AdEvent.FailedLoadLineItemCause.AdAbandoned,
                                                        "displayTimeout");
        }
        handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, "onDisplayTimeout");
    }

    private void retryLoad() {
        // The count goes up before the walk, so the next wait uses one more power of the backoff
        // exponent.
        mRetryCount++;
        AdLog.i(LOG_TAG, "Retrying to load line items.  Retry count=" + mRetryCount);
        // Clearing every mark lets a new round try all line items again, including those that
        // failed before.
        for (LineItem ad : mAdResult.ads) {
            ad.resetAttemptedLoad();
        }
        this.loadNextCreative();
    }

    private void retryPrecache() {
        discardPrecache();
        precache();
    }

    private void startLoadTimeout() {
        final long loadTimeout = getLoadTimeoutMS();
        // If it fires, it destroys the current adapter, cancels any retry and fails the load.
        getHandler().postDelayed(mLoadTimeoutRunnable, loadTimeout);
        AdLog.i(LOG_TAG, "Started load timeout for " + loadTimeout + "ms");
    }

    // Loads the first usable client-targeted line item; returns true if one was started.
    private boolean tryLoadingClientTargetedCreative() {
        // Nothing to offer before a selection result has arrived.
        if (mAdResult == null) {
            return false;
        }

        if (null == mAdResult.ads || mAdResult.ads.size() == 0) {
            return false;
        }

        for (LineItem ad : mAdResult.ads) {
            // stop at the line item that is currently loading
            if (getLoadState() == Interstitial.LoadState.LOADING_AD && ad == mAdResult.ad) {
                break;
            }

            // Only client-targeted line items are considered here; loadNextCreative handles the
            // others.
            if (!ad.hasClientTargeting()) {
                continue;
            }
            if (ad.hasAttemptedLoad()) {
                continue;
            }

            ad.onAttemptedLoad();

            if (!isClientTargetingValid(ad)) {
                mClientTargetingFailed = true;
                continue;
            }

            // got one
            getReportService().reportLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
            mCreativesAttempted++;

            AdValidation adValidation = validateAdModel(ad);
            if (!adValidation.isValid()) {
                getReportService().reportFailedLoadLineItem(ad,
                                                            System.currentTimeMillis() - mLoadStartTime,
                                                            AdEvent.FailedLoadLineItemCause.InvalidLineItem,
                                                            adValidation.errorMessage);
                continue;
            }

            final CreativeAdapter newCreativeAdapter = createCreativeAdapter(ad);
            if (newCreativeAdapter == null) {
                getReportService().reportFailedLoadLineItem(ad,
                                                            System.currentTimeMillis() - mLoadStartTime,
                                                            AdEvent.FailedLoadLineItemCause.ContentUnsupported,
                                                            "could not create adapter");
                continue;
            }

            AdValidation creativeValidation = newCreativeAdapter.validateAd();
            if (!creativeValidation.isValid()) {
                if (newCreativeAdapter != null) {
                    newCreativeAdapter.destroyAd();
                }
                getReportService().reportFailedLoadLineItem(ad,
                                                            System.currentTimeMillis() - mLoadStartTime,
                                                            AdEvent.FailedLoadLineItemCause.InvalidContent,
                                                            creativeValidation.errorMessage);
                continue;
            }

            // Shown only when a different line item was mid-load and is being replaced.
            if (getLoadState() == Interstitial.LoadState.LOADING_AD && ad != mAdResult.ad) {
                // report abandoned this ad because client targeting
                getReportService().reportFailedLoadLineItem(mAdResult.ad,
                                                            System.currentTimeMillis() - mLoadStartTime,
                                                            AdEvent.FailedLoadLineItemCause.AdAbandoned,
                                                            "abandoned for client targeting");
            }

            // Clears the mark on the replaced line item, if one was tried, so it can be tried again later.
            if (mAdResult.ad != null) {
                mAdResult.ad.resetAttemptedLoad();
            }
            // Elapsed time is reported only when a load had already begun; from IDLE it is
            // reported as 0.
            long elapsedTime = 0;
            if (getLoadState() != Interstitial.LoadState.IDLE) {
                elapsedTime = System.currentTimeMillis() - mLoadStartTime;
            }
            // The load clock restarts, so later timings are measured from this client-targeted
            // load.
            mLoadStartTime = System.currentTimeMillis();
            getReportService().reportRestartLoadAd(
                ad, getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), elapsedTime
            );
            // Records whether the restart interrupted a load or replaced a completed one.
            mRestartState =
                (mLoadState == Interstitial.LoadState.LOADING_AD) ? (AdEvent.RestartState.Loading) : (AdEvent.RestartState.Complete);

            mCloseDelaySec = ad.getInterstitialCloseDelay();
            if (mCloseDelaySec < 0) {
                mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
            }

            if (null != mCreativeAdapter) {
                onBeforeDestroy(mCreativeAdapter);
                mCreativeAdapter.destroyAd();
                mCreativeAdapter = null;
            }
            mCreativeAdapter = newCreativeAdapter;
            mAdResult.ad = ad;
            // The state is forced to LOADING_AD even when the slot was idle or ready, because a
            // new creative is now loading.
            mLoadState = Interstitial.LoadState.LOADING_AD;
            onCreatedCreativeAdapter(mCreativeAdapter);
            // Loading begins before returning true, and show then clears the client-target
            // override.
            loadAdCreative();

            // finish
            return true;
        }

        return false;
    }

    private void waitAndRetryLoad() {
        // Uses the current retry count as the exponent, so the first wait after a selection is the
        // base duration.
        final long loadRetryWaitDurationMS = getRetryWaitDurationMS(mRetryCount);
        getHandler().postDelayed(mRetryLoadRunnable, loadRetryWaitDurationMS);
        AdLog.i(LOG_TAG, "Started retry load timeout for " + loadRetryWaitDurationMS + "ms");
    }
}  // class InterstitialController
