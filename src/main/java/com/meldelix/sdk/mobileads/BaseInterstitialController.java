/*
 * Base controller for full-screen ads. It drives two state axes: load state (idle, loading, ready,
 * failed) and display state (idle, waiting, opening container, displayed). show() records an
 * attempt, checks memory and precache rules, then presents the container at once if the ad is
 * ready, or shows a loading dialog until onLoadedAd presents it. The container or direct adapter
 * calls back through the delegate methods: adDidAppear marks the ad displayed, adCompleted closes
 * it, and reset tears down the adapter and state. Load and display failures go through
 * handleAdLoadFailure and handleAdFailure, which report once per attempt and call subclass
 * notification hooks.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.UUID;

/*package*/ abstract class BaseInterstitialController
        extends BaseAdSlotController
        implements InterstitialAdContainerDelegate, CreativeAdapterDelegate {

    private final static String LOG_TAG = BaseInterstitialController.class.getSimpleName();

    /**
     * Groups the two state enums that subclasses read through getLoadState and getDisplayState.
     */
    interface Interstitial {
        /**
         * Each value carries the string that show() passes as the load state to reportAttemptAd.
         */
        public static enum LoadState {
            IDLE("idle"),         // -- Intial State
            LOADING_AD("loading"),  // -- Load attempt made, no interactions so far.
            AD_READY("ready"),    // -- Fully loaded/preloaded Ad
            FAILED("failed");    // -- Load attempt failed somewhere along the way

            private final String mJsonValue;

            LoadState(String jsonValue) {
                mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return mJsonValue;
            }

            /**
             * True only for the two outcomes a load can end in; IDLE and LOADING_AD return false.
             */
            public boolean hasCompletedLoading() {
                return this == AD_READY || this == FAILED;
            }
        }

        /**
         * Moves from IDLE to WAITING_FOR_AD in show(), to OPENING_CONTAINER in presentContainer,
         * and to DISPLAYED_AD in adDidAppear. It returns to IDLE through
         * setInternalStatesToInitial, the continue-loading branch of adCompleted, or the
         * precachedOnly abandon path in show().
         */
        public enum DisplayState {
            IDLE,
            WAITING_FOR_AD,
            OPENING_CONTAINER,
            DISPLAYED_AD,;

            /**
             * Maps to the reporting enum; the final else covers DISPLAYED_AD.
             */
            public AdEvent.DisplayState getEventState() {
                if (this == IDLE) {
                    return AdEvent.DisplayState.Idle;
                } else if (this == WAITING_FOR_AD) {
                    return AdEvent.DisplayState.Waiting;
                } else if (this == OPENING_CONTAINER) {
                    return AdEvent.DisplayState.Opening;
                } else {
                    return AdEvent.DisplayState.Displayed;
                }
            }
        }
    }

    /**
     * Confirmation dialog raised when an incentivized ad is closed before credit. It is replaced
     * by a new one in handleIncentivizedCloseBeforeCredit and dismissed and cleared in every
     * reset.
     */
    private AlertDialog mConfirmDismissDialog = null;
    /**
     * Action strings handed to notifyDelegateFailedMemoryThreshold: PRECACHE from the load failure
     * path, SHOW from the display failure path.
     */
    private String PRECACHE= "PRECACHE";
    private String SHOW= "SHOW";

    // CreativeAdapter for the currently loaded Ad.  At most a single CreativeAdapter will be active
    // at a time.  Older CreativeAdapters should be destroyed an released upon completion.
    protected CreativeAdapter mCreativeAdapter = null;

    // If the destroy() method is called when we are in some state other than IDLE,
    // then it's up to us to reset to IDLE state before that object can be totally
    // cleaned up.
    protected boolean mDestroyDeferred = false;
    /**
     * Delayed backgrounded-ad report scheduled by onAdContainerHidden. It is held so that
     * cancelPendingReportBackgrounded can remove it from the handler, either before a newer one is
     * scheduled or during stopAllPendingDialogAndEvents.
     */
    private Runnable mReportBackgroundedAdRunnable = null;

    /**
     * Set in setInternalStatesToLoading: true when the load began with display IDLE. It feeds load
     * and failure reports and decides whether reportImpression measures a load-to-show time.
     */
    private boolean mIsPrecache = false; // Helper to keep track of whether we are precaching or showing to fulfill other developer context.

    protected Interstitial.DisplayState mDisplayState;
    protected Interstitial.LoadState mLoadState;

    // Whether the incentivized reward has already been credited for the current ad.
    protected boolean mRewardCreditGranted = false;
    /**
     * Raised to the ad's desired volume in presentContainer and restored at the start of every
     * reset.
     */
    private final AdVolumeSettings mVolumeSettings;

    // Restart state maintained during the entire load/show cycle until
    // reported report on load close, or discarded
    protected AdEvent.RestartState mRestartState;
    /**
     * Failure cause kept across a failed load. show() with precachedOnly maps it to the display
     * failure cause.
     */
    protected AdEvent.FailedLoadAdCause mFailedLoadAdCause;
    protected AdSlotResult mAdResult;
    /**
     * Supplied by the construction parameters. A credit is queued only when this is non-null.
     */
    protected IncentivizedCreditQueue mIncentivizedCreditQueue;
    protected String mRequestId;
    /**
     * Guards the onAdCompleted hook so it runs at most once per attempt. Cleared by
     * setInternalAdParametersToInitial and by the continue-loading branch.
     */
    protected boolean mAdCompleted;
    /**
     * Current container. Every container callback compares its argument with this by identity, so
     * callbacks from a container replaced or cleared by reset are ignored.
     */
    private AdContainer mAdContainer;
    /**
     * Shared by adDidAppear and handleAdFailure, so only one of the displayed report or the failed
     * report is sent per attempt.
     */
    boolean mDidReportImpression;

    /**
     * Epoch milliseconds from System.currentTimeMillis, where 0 means not yet recorded. A zero
     * hidden time suppresses the resumed report, and a zero visible time suppresses the
     * backgrounded report.
     */
    long mLastContainerHiddenTime;
    long mLastContainerVisibleTime;
    long mOpenContainerTime;
    long mLoadCreativeStartTime;
    long mAttemptStartTime;
    long mDisplayStartTime;

    // We make ourselves implement InterstitialAdContainerDelegate so that the mAdContainer
    // object knows to communicate with this class.
    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;
    /**
     * Taken from show(). It tags queued credits and the surfaced impression report.
     */
    protected String mSurfaceName;

    /**
     * Loading dialog shown while a show waits for the load. Cleared by dismissProgressDialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * States are set to their initial values first, then the controller registers with the
     * delegate provider. The returned id is what the activity or translucent dialog receives to
     * reach this controller. destroy() unregisters it.
     */
    public BaseInterstitialController(Context context, BaseInterstitialControllerParameters parameters) {
        super(context, parameters);

        // Set OUR internal states to idle.
        setInternalStatesToInitial();
        setInternalAdParametersToInitial();

        mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
        mIncentivizedCreditQueue = parameters.mIncentivizedCreditQueue;
        mVolumeSettings = new AdVolumeSettings(context);

        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    /**
     * This should only be called during the ad display path.
     * 1) Update Display State to represent that we're actively trying to open the ad.
     * 2) Report the start of the show attempt.
     * 3) Show a direct ad, the translucent dialog or the InterstitialActivity.
     */
    private void presentContainer(Activity activity) {
        Context context = activity;
        // presentContainer can be reached from both show() and onLoadedAd. A call made while a
        // container is already opening returns without a second launch or a duplicate show report.
        if (mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {
            return;
        }

        mDisplayState = Interstitial.DisplayState.OPENING_CONTAINER;
        mOpenContainerTime = System.currentTimeMillis();
        // Volume is set before opening. reset always restores it, even when no container opened.
        mVolumeSettings.setDesiredVolume(getVolumeForAd());

        if (mAdResult.ad.isIncentivized()) {
            getReportService().reportActivityStarted(mAdResult.ad);
        }
        // Time since show() began. For example, an attempt started at 1000 and reaching here at
        // 1450 reports 450 ms.
        long attemptDuration = System.currentTimeMillis() - mAttemptStartTime;
        getReportService().reportShowLineItem(getAd(mAdResult),attemptDuration);

        // onLoadedAd passes null, so the controller's own activity context is used instead.
        if (activity == null) {
            context = getActivityContext();
        }

        // A direct adapter presents itself and reports back through onDisplayedDirectAd,
        // onDirectAdClosed and onFailedToDisplayDirectAd, with no container. isDirect is false
        // when the adapter is null, so the adapter exists on this branch.
        if (isDirect()) {
            mCreativeAdapter.showDirectAd(mSurfaceName);
        } else {
            // The translucent dialog needs an Activity context. Any other context launches
            // InterstitialActivity with FLAG_ACTIVITY_NEW_TASK, which Android requires when
            // starting an activity from a non-Activity context. Either container then calls
            // onAdContainerCreated.
            if (mCreativeAdapter != null && mCreativeAdapter.isAdTranslucent() && context instanceof Activity) {
                new InterstitialTranslucentDialog(context, mInterstitialContainerDelegateId.getId()).show();
            } else {
                Intent intent = new Intent(context, InterstitialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The container uses this id to look up this controller through the delegate
                // provider.
                intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
                context.startActivity(intent);
            }
        }
    }

    /**
     * Falls back to the controller's activity context when no activity is given. The dialog is not
     * cancelable, so it stays up until onLoadedAd or stopAllPendingDialogAndEvents dismisses it.
     */
    private void presentLoadingDialog(Activity activity) {
        Context context = activity;
        if (activity == null) {
            context = getActivityContext();
        }

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Loading...");
        // Removes the default dim so the app behind stays fully visible while the dialog shows.
        mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Each adapter getter is wrapped separately. If one throws, only that field falls back to its
     * placeholder string and the report is still sent. Called from onReceivedIlrd and
     * reportMoPubImpression.
     */
    private void reportImpression(){
        String creativeNetworkRequestId = "networkRequestID_missing";
        try {
            creativeNetworkRequestId = mCreativeAdapter.getNetworkRequestID();
        } catch (Exception e){}

        String creativeNetworkType = "networkType_missing";
        try {
            creativeNetworkType = mCreativeAdapter.getNetworkType();
        } catch (Exception e){}

        String creativeAdGroupId = "adGroupId_missing";
        try {
            creativeAdGroupId = mCreativeAdapter.getAdGroupId();
        } catch (Exception e){}

        // Only precached loads measure this. For example, a load completed at 5000 ms and shown at
        // 9000 ms gives 4000. Loads started by show() report 0.
        long loadToShowMs = mIsPrecache ? (System.currentTimeMillis() - mLoadCompleteTime) : 0;


        getReportService().reportImpression(mAdResult.ad, creativeNetworkType, loadToShowMs);

        // The surfaced variant is sent only when show() received a non-empty surface name.
        if(!TextUtils.isEmpty(mSurfaceName)) {
            getReportService().reportImpressionSurfaced(mAdResult.ad, creativeNetworkType, mSurfaceName, loadToShowMs);
        }

        getReportService().reportImpressionDetails(
                mAdResult.ad.getImpressionId(),
                mCreativeAdapter.getRevenue(),
                creativeNetworkRequestId,
                creativeNetworkType,
                creativeAdGroupId,
                loadToShowMs
        );
        getReportService().reportImpressionIlrd(
                mAdResult.ad.getImpressionId(),
                mCreativeAdapter.getAdUnitFormat(),
                mCreativeAdapter
        );
    }

    private void reportMoPubImpression() {
         // Sends the full impression set only when the ad's provider id equals the string form of
         // this mediator constant. It is called once per attempt from adDidAppear.
         if (MediatorType.MOPUB.toString().equals(mAdResult.ad.getProviderId())) {
            reportImpression();
        }
    }

    private void setAdImpressionDetails() {
        // Stores the last full-screen ad's details in local storage on every adDidAppear call,
        // including repeated appearances after returning from the background.
        String creativeNetworkType = mCreativeAdapter.getNetworkType();
        String creativeAdGroupId = mCreativeAdapter.getAdGroupId();
        DefaultAdLocalStorage.setLastFullScreenAdImpressionDetails(getActivityContext(), new AdImpressionDetails(mAdResult.ad, creativeNetworkType, creativeAdGroupId));
    }

    // MARK: Methods other classes will call to control behavior.

    protected void adCompleted(boolean shouldContinueLoad){
        // Called when a container is destroyed, a direct ad closes, the user ends an incentivized
        // ad, or a display failure occurs. When both states are IDLE, reset has already run, so a
        // late call returns without reporting or resetting again.
        AdLog.m(LOG_TAG, "completed " + getAdSlotName() + " ", getActivityContext());

        if (mDisplayState == Interstitial.DisplayState.IDLE && mLoadState == Interstitial.LoadState.IDLE) {
            return;
        }

        // The hook runs before any close, so subclasses see the attempt's state intact.
        if (!mAdCompleted) {
            onAdCompleted();
        }
        mAdCompleted = true;

        // After closeAd the method goes on to reset. reset clears mAdContainer, so the container's
        // later destroyed callback fails the identity check. If no container exists yet but one is
        // opening, returning leaves cleanup to onAdContainerCreated, which sees mAdCompleted,
        // closes the new container and resets.
        if (mAdContainer != null) {
            // We want to close the container and then trigger intersitialClosed. From here, they can call into issue loads.
            mAdContainer.closeAd();
        } else if (mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER
                   && !isDirect()) {
            // Let activity handle state cleanup on close
            return;
        }

        // Continue-loading path: a show that failed on a load timeout drops display back to IDLE
        // without reset(). Load state stays LOADING_AD and the creative adapter is kept, so the ad
        // goes on loading as if precached. The failed show's flags are cleared, so the next show
        // opens its container and reports its impression.
        if (getClientConfigOptions().isContinueLoadingEnabled() && shouldContinueLoad) {
            if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD) {

                mDisplayState = Interstitial.DisplayState.IDLE;
                mAdCompleted = false;
                mDidReportImpression = false;
                //return and continue waiting for the ad.
                stopAllPendingDialogAndEvents();
                return;
            } else {
                // Logs the unexpected state and falls through to a full reset.
                AdLog.e(LOG_TAG, "Unexpected DisplayState " + mDisplayState + " while continuing loading.");
            }
        }

        // Finally, reset state and close the interstitial controllers/activity.
        reset();
    }

    void adDidAppear() {
        // Reached from onAdContainerCreated after showAd, or from onDisplayedDirectAd. It can run
        // again for the same attempt, but the displayed report is guarded by mDidReportImpression.
        AdLog.m(LOG_TAG, "adDidAppear: slot=" + getAdSlotName() + " ", getActivityContext());
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            // Values are read from the map by MemoryUtils keys and cast to the expected types. A
            // missing key passes null through to the report.
            HashMap<String, Object> memoryInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After showing " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterShow,
                    ((Long) memoryInfo.get(MemoryUtils.USED_PSS)),
                    ((Long) memoryInfo.get(MemoryUtils.AVAILABLE_PSS)),
                    MeldelixAdsManager.getMemoryThreshold(),
                    ((Long) memoryInfo.get(MemoryUtils.THRESHOLD_PSS)),
                    ((Long) memoryInfo.get(MemoryUtils.TOTAL_DEVICE_MEM)),
                    ((String) memoryInfo.get(MemoryUtils.MESSAGE)));
        }
        mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;

        // With the ad on screen, the display, creative-load and expiry timers no longer apply.
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        cancelExpiryTimeout();

        // If closing is already allowed, the adapter is told now. Otherwise startCloseDelay runs;
        // it does nothing here unless a subclass overrides it.
        if(isCloseAllowed()) {
            mCreativeAdapter.onCloseAllowedChanged();
        } else {
            startCloseDelay();
        }

        mDisplayStartTime = System.currentTimeMillis();

        setAdImpressionDetails();

        // Set before reporting, so a later handleAdFailure in the same attempt skips its failed-ad
        // reports.
        if (!mDidReportImpression) {
            mDidReportImpression = true;

            // The first duration counts from show() and the second from opening the container. For
            // example, with the attempt at 1000, the open at 1400 and now at 2000, the durations
            // are 1000 and 600.
            getReportService().reportDisplayedAd(mAdResult.ad, System.currentTimeMillis() - mAttemptStartTime, System.currentTimeMillis() - mOpenContainerTime,0);
            // Revenue is sent to the first-party tracker for every creative type except
            // ThirdParty.
            if (mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty)
                MeldelixFirstPartyAdsImpressionTracker.getInstance().send(mCreativeAdapter.getRevenue());

            reportMoPubImpression();
        }

        notifyDelegateDisplayedAd();
    }

    /**
     * Timer and delegate-notification hooks implemented by subclasses. This class only decides
     * when they are called.
     */
    abstract void cancelDisplayTimeout();

    abstract void startDisplayTimeout();

    abstract void cancelCreativeLoadTimeout();

    /**
     * No-op by default. Called from stopAllPendingDialogAndEvents.
     */
    void cancelCloseDelay() {
    }

    /**
     * No-op by default. adDidAppear calls it when close is not yet allowed.
     */
    void startCloseDelay() {
    }

    abstract void startCreativeLoadTimeout();

    abstract void notifyDelegateLoadedAd();

    abstract void notifyDelegateFailedToLoadAd();

    abstract void notifyDelegateDisplayedAd();

    abstract void notifyDelegateFailedToDisplayAd(boolean continued);

    abstract void notifyDelegateDismissedAd();

    abstract void notifyDelegateSkippedAd();

    abstract void notifyDelegateFailedMemoryThreshold(String action);

    /**
     * Subclass hook run once per attempt from adCompleted, before the container closes.
     */
    protected void onAdCompleted() {
    }

    void cancelPendingReportBackgrounded() {
        // Removing a runnable that already ran is harmless. The field is cleared either way.
        if (mReportBackgroundedAdRunnable != null) {
            getHandler().removeCallbacks(mReportBackgroundedAdRunnable);
        }
        mReportBackgroundedAdRunnable = null;
    }

    /*########################################################################*/
    /*                                                                        */
    /*  Destruction and cleanup logic (most of these clean up methods are     */
    /*  called from multiple paths depending on whether reset() or            */
    /*  reset(forReload = true) was called.)                                  */
    /*                                                                        */
    /*########################################################################*/

    void loadAd() {
    }

    /**
     * The currently running Ad is finished, kill off the ad activity and ad container if its still running.
     * The Ad Controllers also need to be reset so they can be used again.
     */
    void reset() {
        // With forReload false, the full state wipe happens only when display is not IDLE.
        reset(false);
    }

    /**
     * forReload true forces the full state wipe even with display IDLE. show() uses it after a
     * failed load, and destroy() uses it as well.
     */
    void reset(boolean forReload) {
        mVolumeSettings.restoreVolume();

        // A dismissal is reported only for an ad that reached DISPLAYED_AD. For example, a display
        // start at 30000 and a reset at 42000 report 12000 ms.
        if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
            getReportService().reportDismissedAd(mAdResult.ad, System.currentTimeMillis() - mDisplayStartTime);
            notifyDelegateDismissedAd();
        }

        // We always want to destroy the creative adapter in reset.
        if (mCreativeAdapter != null) {
            // Adapter destruction runs on the handler's looper thread. From any other thread it is
            // posted, so the adapter stays referenced until the post runs. A load that replaced it
            // meanwhile has destroyed it already, and its new adapter is kept.
            if (Looper.myLooper() == getHandler().getLooper()) {
                destroyCreativeAdapter();
            } else {
                final CreativeAdapter creativeAdapter = mCreativeAdapter;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCreativeAdapter == creativeAdapter) {
                            destroyCreativeAdapter();
                        }
                    }
                });
            }
        }

        // With forReload false and display IDLE, only volume, the adapter, the confirmation dialog
        // and the credit flag are handled. Load state, the ad result and pending timers stay as
        // they were.
        if (forReload || mDisplayState != Interstitial.DisplayState.IDLE) {
            // We need to discard pending dialogs and process.
            setInternalStatesToInitial();

            // The deferred destroy() runs only now that display is IDLE. Its inner reset(true)
            // finds the flag cleared, so there is no recursion. Returning skips the rest, which
            // that inner reset already covers.
            if (mDestroyDeferred) {
                mDestroyDeferred = false;
                destroy();
                return;
            }

            // Clears the ad result, request id, container, flags and timestamps after the states,
            // so the next show starts a fresh attempt.
            setInternalAdParametersToInitial();

            stopAllPendingDialogAndEvents();
        }

        // Dismissed on every reset, so no confirmation dialog outlives its ad.
        if (mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        // Cleared so the next ad can be credited once.
        mRewardCreditGranted = false;
    }

    // Cleans up the current creative adapter.
    void destroyCreativeAdapter() {
        // Safe to call twice. The hook from the superclass runs before the adapter is destroyed,
        // and the field is nulled so isDirect reads false afterward.
        if (mCreativeAdapter == null) return;

        onBeforeDestroy(mCreativeAdapter);
        mCreativeAdapter.destroyAd();
        mCreativeAdapter = null;
    }

    void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // dismiss can throw if the dialog's window is already gone. The error is logged and
            // the field is still cleared.
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", e);
            }
            mProgressDialog = null;
        }
    }

    void setAdContainer(AdContainer adContainer) {
        mAdContainer = adContainer;
    }

    void stopAllPendingDialogAndEvents() {
        // Shared by reset and the continue-loading branch. It does not touch the adapter or either
        // state.
        dismissProgressDialog();
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        cancelCloseDelay();
        cancelPendingReportBackgrounded();
        cancelExpiryTimeout();
    }

    // Sets the states to initial using all interstitial internal state.
    void setInternalStatesToInitial() {
        // States only. Ad parameters are cleared separately in setInternalAdParametersToInitial,
        // so reset can run the deferred destroy between the two steps.
        mDisplayState = Interstitial.DisplayState.IDLE;
        mLoadState = Interstitial.LoadState.IDLE;
        mRestartState = AdEvent.RestartState.Never;
    }

    @Override
    protected void setInternalAdParametersToInitial() {
        super.setInternalAdParametersToInitial();
        mAdResult = null;
        mRequestId = null;
        mAdContainer = null;
        mDidReportImpression = false;
        mAdCompleted = false;
        mFailedLoadAdCause = null;
        mLastContainerHiddenTime = 0;
        mLastContainerVisibleTime = 0;
        mOpenContainerTime = 0;
        mLoadCreativeStartTime = 0;
        mAttemptStartTime = 0;
        mDisplayStartTime = 0;
    }

    // Marks the start of loading and records whether this load is a precache.
    void setInternalStatesToLoading() {
        // Snapshots whether a show is already waiting. For example, a precache called with display
        // IDLE sets true, while a load started after show() has set WAITING_FOR_AD sets false.
        mLoadStartTime = System.currentTimeMillis();
        mLoadState = Interstitial.LoadState.LOADING_AD;
        mIsPrecache = (mDisplayState == Interstitial.DisplayState.IDLE);
    }

    boolean isPrecachingForLoad() {
        return mIsPrecache;
    }

    final protected boolean isDirect() {
        // False when there is no adapter, so presentContainer and adCompleted treat that case as
        // container-based.
        return mCreativeAdapter != null
                ? mCreativeAdapter.isDirect()
                : false;
    }

    abstract void startExpiryTimeout();
    abstract void cancelExpiryTimeout();

    // MARK: Interface methods implemented by other classes.

    @Override
    public void onAdContainerCreated(AdContainer adContainer) {
        // A container that arrives when no ready ad is loaded, for instance after a reset put load
        // state back to IDLE, is closed at once and nothing else changes.
        if (mLoadState != Interstitial.LoadState.AD_READY) {
            adContainer.closeAd();
            return;
        }

        // Stored before showAd so callbacks from this container pass the identity checks.
        mAdContainer = adContainer;
        // Alternatively, check if display state is at least OPENING_CONTAINER.
        if(mAdCompleted) {
            // The attempt finished while the container was still opening, as set up by
            // adCompleted's early return. Closing it and resetting ends the attempt.
            adContainer.closeAd();
            // This ensures we reset _AND_ call interstitialDismissed
            reset();
        } else  {
            // Order matters: the adapter is prepared and shown in the container first, then
            // adDidAppear marks the display and reports it.
            onBeforeShow(mCreativeAdapter, adContainer);
            mCreativeAdapter.showAd(mAdContainer);
            adDidAppear();
        }
    }

    @Override
    public void handleSerialW2EProceed() {}

    @Override
    public void onAdContainerDestroyed(AdContainer adContainer) {
        // A stale container's destruction is ignored. Otherwise the attempt ends without
        // continuing any load.
        if(mAdContainer != adContainer) return;
        adCompleted(false);
    }

    @Override
    public void onAdContainerVisible(AdContainer adContainer) {
        if (mAdContainer != adContainer) return;

        // Adapter is told first, then timestamps are updated and the resumed duration is reported.
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdVisible();
        }

        mLastContainerVisibleTime = System.currentTimeMillis();
        // The display start is refreshed on every return to the foreground. A later dismissal or
        // backgrounded report therefore counts only from the most recent visible period.
        if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
            mDisplayStartTime = System.currentTimeMillis();
        }

        // Sent only after an earlier hide. For example, hidden at 10000 and visible at 12500
        // reports 2500 ms away.
        if (mLastContainerHiddenTime != 0) {
            getReportService().reportResumedAd(mAdResult.ad, mDisplayState.getEventState(), mLastContainerVisibleTime - mLastContainerHiddenTime,false);
        }
    }

    @Override
    public void onAdContainerHidden(AdContainer adContainer) {
        if (mAdContainer != adContainer) return;

        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdHidden();
        }

        mLastContainerHiddenTime = System.currentTimeMillis();
        if(mLastContainerVisibleTime != 0) {//don't do this on activity start.

            // For example, a display start of 20000 and a hide at 26000 give a 6000 ms session.
            // The displayed time is also 6000 only when the state is DISPLAYED_AD, and 0
            // otherwise.
            long sessionLength = mLastContainerHiddenTime - mDisplayStartTime;
            long adDisplayedTime = mDisplayState == Interstitial.DisplayState.DISPLAYED_AD ? sessionLength : 0;
            final AdEvent.DisplayState displayState = mDisplayState.getEventState();
            cancelPendingReportBackgrounded();
            // Any earlier pending report is removed first, so at most one is queued. The runnable
            // checks mAdResult because a reset within the delay can clear it.
            mReportBackgroundedAdRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mAdResult != null) {
                        getReportService().reportBackgroundedAd(
                            mAdResult.ad,
                            displayState,
                            0,
                            sessionLength,
                            adDisplayedTime
                        );
                    }
                }
            };
            // Fires after 10 seconds unless stopAllPendingDialogAndEvents or the next hide cancels
            // it first.
            getHandler().postDelayed(mReportBackgroundedAdRunnable, 10000L);
        }
    }

    @Override
    public void onUserRequestedClose(AdContainer adContainer) {
        if (mAdContainer != adContainer) return;

        // Close requests are ignored until close is allowed. When there is no adapter, the attempt
        // ends directly.
        if (isCloseAllowed()) {
            // If CreativeAdapter doesn't handle the close, it will call us back with onCreativeAdapterRequestClose.
            if(mCreativeAdapter != null) {
                mCreativeAdapter.requestClose();
            } else {
                adCompleted(false);
            }
        }
    }

    @Override
    public void onCreativeAdapterRequestClose(final CreativeAdapter creativeAdapter) {
        // An incentivized ad closed before its credit asks for confirmation first. Otherwise the
        // container closes, and its destroyed callback then drives adCompleted.
        if (!mRewardCreditGranted && mAdResult.ad.isIncentivized()) {
            handleIncentivizedCloseBeforeCredit();
        } else if (mAdContainer != null) {
            mAdContainer.closeAd();
        }
    }

    protected void handleIncentivizedCloseBeforeCredit() {
        // The dialog needs the container's context, so nothing happens when no container exists.
        if (getAdContainer() == null) {
            return;
        }

        if (mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        // Whole seconds in the ad, by integer division. For example, 45300 ms gives 45.
        final long durationInAd = (System.currentTimeMillis() - getDisplayStartTime()) / 1000;
        mConfirmDismissDialog = BaseCreativeAdapter.getConfirmDismissDialog(
                getAdContainer().getContext(),
                mAdResult.ad,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        //User chose to end the ad.
                        getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAd, true);
                        dialogInterface.dismiss();
                        adCompleted(false);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // User chose to continue the ad.
                        getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAd, false);
                        mCreativeAdapter.onAdVisible();
                    }
                }
        );
        // The adapter is paused with onAdHidden while the dialog is up. Choosing to continue
        // resumes it with onAdVisible, and choosing to end calls adCompleted(false).
        mConfirmDismissDialog.show();
        mCreativeAdapter.onAdHidden();
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        // The container is closed after a click only when the line item asks for it.
        if (mAdResult.ad.shouldCloseOnClickthrough()) {
            if (mAdContainer != null) {
                mAdContainer.closeAd();
            }
        }
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
        // Direct-ad callbacks from any adapter other than the current one are ignored.
        if (mCreativeAdapter != creativeAdapter) return;
        adDidAppear();
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter != creativeAdapter) return;
        adCompleted(false);
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter != creativeAdapter) return;
        handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "onFailedToDisplayDirectAd", false);
    }

    protected void handleAdFailure(AdEvent.FailedAdCause cause, String message, boolean shouldContinueLoad) {
        // With continue-loading, the timed-out show is reported as continued, with the cause fixed
        // to Timeout, before the normal failure handling.
        if(shouldContinueLoad) {
            getReportService().reportContinueLoadAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    mIsPrecache,
                    System.currentTimeMillis() - mAttemptStartTime,
                    AdEvent.FailedLoadAdCause.Timeout,
                    message,
                    mCreativesAttempted,
                    mDisplayState.getEventState(),
                    mRestartState,
                    !mDidReportImpression
            );
        }

        if (!mDidReportImpression) {
            mDidReportImpression = true;

            // Stays 0 when no container was ever opened in this attempt.
            long openTime = 0;
            if(mOpenContainerTime != 0) {
                openTime = System.currentTimeMillis() - mOpenContainerTime;
            }

            // Empty strings and a null revenue are reported when no adapter exists.
            String networkRequestId = "", networkType = "", adGroupId = "";
            Double revenue = null;
            if (mCreativeAdapter != null) {
                networkRequestId = mCreativeAdapter.getNetworkRequestID();
                networkType = mCreativeAdapter.getNetworkType();
                adGroupId = mCreativeAdapter.getAdGroupId();
                revenue = mCreativeAdapter.getRevenue();
            }

            String impressionId = (mAdResult != null && mAdResult.ad != null) ? mAdResult.ad.getImpressionId() : "";
            getReportService().reportFailedAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    System.currentTimeMillis() - mAttemptStartTime,
                    0,
                    cause,
                    message,
                    openTime
            );
            getReportService().reportFailedAdDetails(
                    impressionId,
                    revenue,
                    networkRequestId,
                    networkType,
                    adGroupId,
                    System.currentTimeMillis() - mLoadCompleteTime
            );

            // The unfulfilled report uses the superclass's impression id, derived from the ad
            // result and the request id.
            impressionId = getImpressionId(mAdResult, mRequestId);
            if (cause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
            }
        }

        // Memory-threshold failures notify the delegate with the SHOW action instead of a display
        // failure.
        if(cause == AdEvent.FailedAdCause.MemoryThreshold) {
            notifyDelegateFailedMemoryThreshold(SHOW);
        } else {
            notifyDelegateFailedToDisplayAd(shouldContinueLoad);
        }
        // With shouldContinueLoad, adCompleted takes its continue-loading branch. Otherwise it
        // resets.
        adCompleted(shouldContinueLoad);
    }


    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String description) {
        // Failures from any adapter other than the current one are ignored. The creative-load
        // timer is cancelled because the load has ended.
        if (mCreativeAdapter != creativeAdapter) return;

        cancelCreativeLoadTimeout();

        // A third-party creative marks the provider as failed and reports the line item without
        // setting a cause. The other branch sets the cause to LoadLineItemFailed.
        if(mAdResult != null && mAdResult.ad != null && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty){
            mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(
                    mAdResult.ad,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.ProviderFailed,
                    description
            );
        } else {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(
                    getAdSlotName(),
                    mRequestId,
                    null,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.LoadContentFailed,
                    description
            );
        }

        // Passes the cause field as it now stands, which in the third-party branch is whatever
        // value it already held.
        handleAdLoadFailure(mFailedLoadAdCause,description);
    }

    protected void handleAdLoadFailure(AdEvent.FailedLoadAdCause cause, String message){
        // Memory-threshold load failures are reported and notified with the PRECACHE action, then
        // return without changing load or display state.
        if(cause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
            getReportService().reportFailedLoadAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    mIsPrecache,
                    System.currentTimeMillis() - mLoadStartTime,
                    cause,
                    message,
                    mCreativesAttempted,
                    mDisplayState.getEventState(),
                    mRestartState
            );
            notifyDelegateFailedMemoryThreshold(PRECACHE);
            return;
        }

        boolean shouldContinueLoad = false;
        // Only a loading ad moves to FAILED and is reported. A failure arriving in another load
        // state skips this part but can still fail a pending show.
        if (mLoadState == Interstitial.LoadState.LOADING_AD) {
            mLoadState = Interstitial.LoadState.FAILED;
            mFailedLoadAdCause = cause;

            getReportService().reportFailedLoadAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    mIsPrecache,
                    System.currentTimeMillis() - mLoadStartTime,
                    cause,
                    message,
                    mCreativesAttempted,
                    mDisplayState.getEventState(),
                    mRestartState
            );

            notifyDelegateFailedToLoadAd();

            // The failure is still reported and notified once. With continue-loading on and a
            // Timeout cause, state then goes back to LOADING_AD with cause LoadingContinued. The
            // pending show is failed with shouldContinueLoad so the load survives; InterstitialController's
            // load timeout then leaves it FAILED, since nothing loads any more.
            if(getClientConfigOptions().isContinueLoadingEnabled() && cause == AdEvent.FailedLoadAdCause.Timeout) {
                mLoadState = Interstitial.LoadState.LOADING_AD;
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadingContinued;
                shouldContinueLoad = true;
            }
        }

        // A show that is waiting or opening fails along with the load. The load cause is mapped:
        // Unfulfilled and AdAbandoned carry over, and any other cause becomes LoadFailed.
        if(mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD
                || mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER){

            AdEvent.FailedAdCause failedCause = AdEvent.FailedAdCause.LoadFailed;
            if (cause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                failedCause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (cause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                failedCause = AdEvent.FailedAdCause.AdAbandoned;
            }
            handleAdFailure(failedCause, message, shouldContinueLoad);
        }
    }

    @Override
    public void onIncentivizedAdCredit() {
        if (AdLog.isEnabled()) AdLog.i(LOG_TAG, "onIncentivizedAdCredit");
        // The flag is set before any checks, so this runs at most once per ad even when the ad has
        // no reward worth granting.
        if (!mRewardCreditGranted) {
            mRewardCreditGranted = true;
            LineItem ad = mAdResult != null ? mAdResult.ad : null;
            if (ad != null) {
                IncentivizedReward iReward = ad.getIncentivizedReward();
                if (iReward != null && iReward.hasWorth()) {
                    getReportService().reportActivityClientComplete(ad);
                    if (mIncentivizedCreditQueue != null) {
                        // The credit is tagged with the surface name from show() before it is
                        // queued.
                        IncentivizedCredit credit = ad.getIncentivizedCredit();
                        credit.setSurfaceName(mSurfaceName);
                        mIncentivizedCreditQueue.addCredit(credit);
                    }
                    mCreativeAdapter.showToast(ad.getIncentivizedCongratsMsg(), ad.getToastDuration());
                }
            }
        }
    }

    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        // Load completions from any adapter other than the current one are ignored.
        if (mCreativeAdapter != creativeAdapter) return;

        mLoadState = Interstitial.LoadState.AD_READY;
        // Used later for the load-to-show time in reportImpression, the discard duration in
        // destroy, and the failed-ad details.
        mLoadCompleteTime = System.currentTimeMillis();
        getReportService().reportLoadedAd(
                mAdResult.ad,
                mIsPrecache,
                false,
                (System.currentTimeMillis() - mLoadStartTime),
                (System.currentTimeMillis() - mLoadCreativeStartTime),
                mCreativesAttempted,
                mDisplayState.getEventState(),
                mRestartState
        );

        getReportService().reportLoadedAdDetails(
                mAdResult.ad,
                mRequestId,
                creativeAdapter.getNetworkRequestID(),
                creativeAdapter.getNetworkType(),
                creativeAdapter.getAdGroupId(),
                creativeAdapter.getRevenue()
        );

        // The delegate hears of the load before a waiting show is presented.
        notifyDelegateLoadedAd();
        if (getDisplayState() == Interstitial.DisplayState.WAITING_FOR_AD) {
            // The loading dialog is dismissed before the container is presented.
            dismissProgressDialog();
            presentContainer(null);
        }

    }

    @Override
    public void onReceivedIlrd() {
        // Sends the full impression report set each time this callback fires.
        reportImpression();
    }

    public AdSlotResult getAdResult() {
        return mAdResult;
    }

    public AdContainer getAdContainer() {
        return mAdContainer;
    }

    public boolean getRewardCreditGranted() {
        return mRewardCreditGranted;
    }

    public String getSurfaceName() {
        return mSurfaceName;
    }

    // Cleans up and prepares i12 for reuse.  Callable by the clientSDK.
    public void destroy() {
        // If we're busy, do deferred destruction.
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            // While a show is in progress, destruction is only flagged. reset runs it once display
            // returns to IDLE.
            mDestroyDeferred = true;
            return;
        }

        // An ad that loaded but was never shown is reported as discarded before the reset clears
        // it.
        if (mLoadState == Interstitial.LoadState.AD_READY) {
            getReportService().reportDiscardedAd(
                    mAdResult.ad,
                    System.currentTimeMillis() - mLoadCompleteTime,
                    AdEvent.DiscardCause.Destroyed
            );
        }

        // Resets with forReload true so all state is cleared even with display IDLE, then
        // unregisters from the delegate provider.
        this.reset(true);
        InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
    }

    long getAttemptStartTime() {
        return mAttemptStartTime;
    }

    long getDisplayStartTime() {
        return mDisplayStartTime;
    }

    // @param precachedOnly Clients must explicitly set this to true to show the
    //                      ad only if precache has been called and was successful.
    void show(Activity activity, boolean precachedOnly, String surfaceName) {
        // Begins a show attempt: it records the surface, timing and request id, reports the
        // attempt, applies the memory and precachedOnly checks, starts a load, then presents the
        // ad or a loading dialog.
        AdLog.d(LOG_TAG, "show: precachedOnly=" + precachedOnly + ", displayState=" + mDisplayState);
        // A second show while one is in progress is ignored without a report.
        if (mDisplayState != Interstitial.DisplayState.IDLE) {
            AdLog.d(LOG_TAG, "  ==> display state is not IDLE, bailing!");
            return;
        }

        // A failed precache is cleared so the following loadAd starts from IDLE. With
        // precachedOnly the FAILED state is kept so it can be reported below.
        if (mLoadState == Interstitial.LoadState.FAILED && !precachedOnly) {
            AdLog.d(LOG_TAG, "show: loadState == FAILED and not precachedOnly, calling reset(true)");
            reset(true);
        }


        mSurfaceName = surfaceName;
        mDisplayState = Interstitial.DisplayState.WAITING_FOR_AD;
        mAttemptStartTime = System.currentTimeMillis();
        // Generates a request id only when none is set. It then persists until
        // setInternalAdParametersToInitial clears it.
        getAndUpdateRequestId();

        long loadDuration = 0;
        // Stays 0 when no load has started.
        if (mLoadState != Interstitial.LoadState.IDLE) {
            loadDuration = (System.currentTimeMillis() - mLoadStartTime);
        }
        // Falls back to the request id when no ad result exists yet.
        String impressionId = ((mAdResult != null && mAdResult.ad != null)
                ? mAdResult.ad.getImpressionId()
                : mRequestId);
        String networkType = "", adGroupId = "";

        if(mCreativeAdapter != null){
            networkType = mCreativeAdapter.getNetworkType();
            adGroupId = mCreativeAdapter.getAdGroupId();
        }

        getReportService().reportAttemptAd(
                getAdSlotName(),
                getAdSlotType(),
                mLoadState.getJsonValue(),
                loadDuration,
                0,
                impressionId,
                networkType,
                adGroupId
        );

        //Check for memory threshold before showing the ad.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> memoryInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Showing " + getAdSlotName());

            getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforeShow,
                    ((Long) memoryInfo.get(MemoryUtils.USED_PSS)),
                    ((Long) memoryInfo.get(MemoryUtils.AVAILABLE_PSS)),
                    MeldelixAdsManager.getMemoryThreshold(),
                    ((Long) memoryInfo.get(MemoryUtils.THRESHOLD_PSS)),
                    ((Long) memoryInfo.get(MemoryUtils.TOTAL_DEVICE_MEM)),
                    ((String) memoryInfo.get(MemoryUtils.MESSAGE)));

            //If the memory used is bigger than threshold show, don't show.
            if (MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean) memoryInfo.get(MemoryUtils.IS_WITHIN_MEMORY_THRESHOLD)) {
                 // handleAdFailure runs with shouldContinueLoad false, so the attempt ends in
                 // adCompleted and reset.
                 handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, ((String) memoryInfo.get(MemoryUtils.MESSAGE)), false);
                 return;
            }

        }

        // precachedOnly outcomes: a load still running is abandoned, a load never started fails as
        // NoAd, a failed load fails with its mapped cause, and a ready ad falls through to be
        // shown.
        if (precachedOnly) {
            if (mLoadState == Interstitial.LoadState.LOADING_AD) {
                // Display is set back to IDLE directly instead of going through handleAdFailure.
                // The running load and its adapter are kept, and mDidReportImpression is left
                // unchanged.
                mDisplayState = Interstitial.DisplayState.IDLE;

                getReportService().reportFailedAd(
                        getAdSlotName(),
                        mAdResult,
                        getAdSlotType(),
                        System.currentTimeMillis() - mAttemptStartTime,
                        0,
                        AdEvent.FailedAdCause.AdAbandoned,
                        "game called i12.show with precachedOnly and we were still loading.",
                        0
                );
                notifyDelegateFailedToDisplayAd(false);

                return;
            } else if (mLoadState == Interstitial.LoadState.IDLE) {
                handleAdFailure(
                        AdEvent.FailedAdCause.NoAd,
                        "game called i12.show with precachedOnly flag without ever trying to precache",
                        false
                );
                return;
            } else if (mLoadState == Interstitial.LoadState.FAILED) {
                AdEvent.FailedAdCause failedCause = mFailedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled
                        ? AdEvent.FailedAdCause.Unfulfilled
                        : AdEvent.FailedAdCause.LoadFailed;
                handleAdFailure(
                        failedCause,
                        "game called i12.show with precachedOnly flag but precache failed",
                        false
                );
                return;
            }
        }

        // Called on every show that gets this far. It does nothing here unless a subclass
        // overrides it.
        loadAd();

        // Started before presenting. adDidAppear cancels it once the ad is on screen.
        startDisplayTimeout();
        // A ready ad opens its container now. A loading ad shows the dialog, and onLoadedAd
        // presents the container later. Any other load state shows neither.
        if (mLoadState == Interstitial.LoadState.AD_READY) {
            presentContainer(activity);
        } else if (mLoadState == Interstitial.LoadState.LOADING_AD) {
            presentLoadingDialog(activity);
        }
    }

    void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    protected String getAndUpdateRequestId() {
        // Keeps an existing id, so repeated calls within one attempt return the same value.
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }

    Interstitial.LoadState getLoadState() {
        return mLoadState;
    }

    Interstitial.DisplayState getDisplayState() {
        return mDisplayState;
    }

    void loadAdCreative() {
        // Requires an adapter to be set. The timestamp feeds the creative-load duration in
        // onLoadedAd, and the timer is started before the load is requested.
        mLoadCreativeStartTime = System.currentTimeMillis();
        startCreativeLoadTimeout();
        mCreativeAdapter.loadAd(getActivityContext());
    }
}
