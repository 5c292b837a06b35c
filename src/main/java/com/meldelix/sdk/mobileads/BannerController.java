/*
 * Runs one banner ad slot through a repeating cycle: ask the remote service for ads, try the
 * returned line items in order until one creative adapter loads, then show it in the container and
 * set a timer that starts the next cycle. Two state fields drive the cycle: mLoadState follows the
 * request (idle, loading, ready, failed) and mDisplayState follows the container (hidden, waiting
 * to rotate, displayed, rotation failed). A queued adapter and result hold the ad being loaded,
 * and a current adapter and result hold the ad on screen; presentAd moves the queued pair into the
 * current pair. Callbacks from adapters and from the select-ads request are matched by object
 * identity or by request id, so callbacks for replaced adapters or old requests are dropped. Each
 * step also sends an event to the report service.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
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
import java.util.UUID;

/**
 * Serves as its own listener for select-ads results, container visibility and creative adapter
 * callbacks, so all state changes happen in this one object.
 */
class BannerController extends BaseAdSlotController implements
				BannerAd,
				BannerAdContainerDelegate,
				SelectAdsListener,
				CreativeAdapterDelegate {

	private static final String LOG_TAG = BannerController.class.getSimpleName();

	private static final long NO_BANNER_CACHING_PLACEHOLDER_CACHED_TIMER = 0;
	/**
	 * Used only by determineAdUnitFormat: an adapter that gives no format but measures exactly 300
	 * by 250 is labelled a medium rectangle.
	 */
	private static final int RECTANGLE_WIDTH = 300;
	private static final int RECTANGLE_HEIGHT = 250;
	private static final String MEDIUM_RECTANGLE = "Medium Rectangle";
	private static final String BANNER = "Banner";

	/**
	 * Groups the two state machines that the controller keeps for one slot.
	 */
	interface Banner {
		/**
		 * Each load state carries a lowercase string that is sent in attempt and hidden-impression
		 * reports.
		 */
		enum LoadState {
			IDLE("idle"),
			LOADING_AD("loading"),
			FAILED_TO_LOAD_AD("failed"),
			AD_READY("ready");

			public String getJsonValue() {
				return mJsonValue;
			}

			private LoadState(String jsonValue) {
				mJsonValue = jsonValue;
			}

			private final String mJsonValue;
		}

		/**
		 * DISPLAYED_AD is set by presentAd, READY_TO_ROTATE by rotate and by onAdContainerVisible,
		 * ROTATION_FAILED by handleAdFailure, and HIDDEN by onAdContainerHidden and destroy.
		 */
		enum DisplayState {
			READY_TO_ROTATE,
			ROTATION_FAILED,
			DISPLAYED_AD,
			HIDDEN;

			/**
			 * Converts to the reporting state: READY_TO_ROTATE becomes Waiting, DISPLAYED_AD
			 * becomes Displayed, and ROTATION_FAILED and HIDDEN both become Idle.
			 */
			public AdEvent.DisplayState getEventState() {
				if (this == READY_TO_ROTATE) {
					return AdEvent.DisplayState.Waiting;
				} else if (this == DISPLAYED_AD) {
					return AdEvent.DisplayState.Displayed;
				} else {
					return AdEvent.DisplayState.Idle;
				}
			}
		}
	}

	/**
	 * Reason strings for reportStoppedRotation: the interval is zero when startRotation finds no
	 * usable interval, the cap is reached when rotate meets the line item's rotation cap, and
	 * rotation is disabled when the container is hidden while a timer is pending.
	 */
	enum RotationStoppedCause {
		RotationIntervalZero("ROTATION_INTERVAL_ZERO"),
		RotationCap("ROTATION_CAP"),
		Disabled("DISABLED");

		public String getJsonValue() {
			return mJsonValue;
		}

		private RotationStoppedCause(String jsonValue) {
			mJsonValue = jsonValue;
		}

		private final String mJsonValue;
	}

	/**
	 * The container comes from the parameters and is kept in a final field, so one controller
	 * always draws into the same container.
	 */
	public BannerController(Activity activity, BannerControllerParameters parameters) {
		super(activity, parameters);

		mAdContainer = parameters.mAdContainer;

		AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
	}

	/**
	 * The adapter's own format wins. When it is null the size decides: 300x250 gives "Medium
	 * Rectangle", and any other size, such as 320x50, gives "Banner". The method reads
	 * mCreativeAdapter, so it is only called while an adapter is shown.
	 */
	private String determineAdUnitFormat() {
		String adUnitFormat = mCreativeAdapter.getAdUnitFormat();

		int width = mCreativeAdapter.getWidth();
		int height = mCreativeAdapter.getHeight();

		if (adUnitFormat == null) {
			if (width == RECTANGLE_WIDTH && height == RECTANGLE_HEIGHT) {
				adUnitFormat = MEDIUM_RECTANGLE;
			} else {
				adUnitFormat = BANNER;
			}
		}

		return adUnitFormat;
	}

	/**
	 * Returns the interval in seconds and tries three sources in order. First comes the provider's
	 * own refresh rate, read by reflection, but only when the line item asks for it and the
	 * current adapter matches the reflected adapter class. Next comes the line item's interval,
	 * and last the configuration default. With no current result it returns 0. Example: a provider
	 * rate of 30000 ms gives 30. A provider rate of 0, or of 999 ms (which integer division turns
	 * into 0), falls through to the line item's value.
	 */
	private int getBannerRotationInterval() {
		int bannerRotationInterval = 0;
		if (mAdResult != null && mAdResult.ad != null) {
			// Reflection on the mopub creative adapter
			Class mopubCreativeAdapterClass = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubBannerCreativeAdapter");

			// The ad takes its rotation interval from the provider.
			if (mAdResult.ad.getUseThirdPartyRefreshRate()) {
				// CreativeAdapter exsit, MoPub exsit and the creativeadapter is the mopub one
				if (mCreativeAdapter != null && mopubCreativeAdapterClass != null &&
					mCreativeAdapter.getClass().isAssignableFrom(mopubCreativeAdapterClass)) {
					// If the method lookup fails, the error is logged and the interval stays 0, so
					// the line item and configuration fallbacks below still apply.
					try {
						ReflectionMethod methodGetRotationInterval = new ReflectionMethod(
							mopubCreativeAdapterClass, "getRotationInterval");
						// Read provider's interval, while the mopub one is on the unit of millionseconds,
						// convert it to second
						bannerRotationInterval = (int) (((Integer) methodGetRotationInterval
							.invokeObject(mCreativeAdapter)).intValue() / 1000L);
					} catch (NoSuchMethodException noSuchMethodException) {
						AdLog.e(LOG_TAG, "Failed to perform reflection inside getBannerRotationInterval with message: " +
							noSuchMethodException.toString());
					}
				}
			}
			// Not use the provider refresh rate if failed to read it for some reason(i.e. reflection issue)
			// Use the refresh rate setting from the config
			if (bannerRotationInterval <= 0) {
				// Return the rotation interval as defined in the ad result. A value of zero or less means
				// no rotation time is set on the banner. In this case the sdk default value will be used.
				bannerRotationInterval = mAdResult.ad.getRotationInterval();
				// A line item interval of zero or less means the line item sets none, so the
				// configuration default is used.
				if (bannerRotationInterval <= 0) {
					bannerRotationInterval = getConfiguration().getDefaultBannerRotationInterval();
				}
			}
		}

		return bannerRotationInterval;
	}

	/**
	 * Does nothing unless the manager's cancel-behaviour flag is on. The queued and current
	 * adapters can be the same object, so the identity check keeps cancelLoadAd from being sent to
	 * one adapter twice. It is called when the view is hidden.
	 */
	public void cancelLoadAd() {
		if (!MeldelixAdsManager.mopubBannerCancelBehavior){
			return;
		}
		if (mQueuedCreativeAdapter != null) {
			mQueuedCreativeAdapter.cancelLoadAd();
		}

		if (mCreativeAdapter != null) {
			// the mCreativeAdapter could be the same as mQueuedCreativeAdapter. Make sure we are not calling cancelLoadAd twice.
			if (mQueuedCreativeAdapter != mCreativeAdapter) {
				mCreativeAdapter.cancelLoadAd();
			}
		}
	}

	/**
	 * Picks an adapter class from the creative type. Image and rich creatives are built directly,
	 * and rich ones with internal feature access also receive mFBDelegate. Third-party creatives
	 * are built by a factory class loaded by reflection. Every failure path returns null, which
	 * loadNextCreative reports as ContentUnsupported before moving to the next line item.
	 */
	CreativeAdapter createCreativeAdapter(LineItem ad) {
		switch (ad.getAdCreativeType()) {
			case Image:
				return new ImageCreativeAdapter(ad, ImageCreativeAdapter.PlacementType.Banner, this, getReportService());

			case Rich:
				if (ad.hasInternalFeaturesAccess() == true) {
					return new MRAIDInternalCreativeAdapter(ad, MRAIDWebView.PlacementType.Inline, this, mFBDelegate, getReportService());
				}
				return new MRAIDCreativeAdapter(ad, MRAIDWebView.PlacementType.Inline, this, getReportService());

			case ThirdParty: {
				String provider = ad.getProviderId();
				if (provider == null) {
					AdLog.e(LOG_TAG, "createCreativeAdapter provider is null.");
					return null;
				}

				Class creativeAdapterFactoryClass = null;
				// Check if this provider is supported by the SDK.
				if (MeldelixAdsManager.getInstance() != null && MeldelixAdsManager.getInstance().getMediatorType() != null && provider.equals(MeldelixAdsManager.getInstance().getMediatorType().toString())) {
					if (provider.equals(MediatorType.MOPUB.toString())) {
						creativeAdapterFactoryClass = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory");
					} else if (provider.equals(MediatorType.GAM.toString())) {
						creativeAdapterFactoryClass = ReflectionClass.load("com.meldelix.sdk.mobileads.gamintegration.GAMCreativeAdapterFactory");
					}
				}

				if (creativeAdapterFactoryClass != null) {
					// The factory reads the adapter's inputs from this map by string key, so these
					// key names must match the ones the factory expects.
					Map creativeAdapterFactoryParams = new HashMap();
					creativeAdapterFactoryParams.put("CreativeAdapterFactoryAppID", mAppId);
					creativeAdapterFactoryParams.put("CreativeAdapterFactoryAd", ad);
					creativeAdapterFactoryParams.put("CreativeAdapterFactoryDelegate", this);
					creativeAdapterFactoryParams.put("CreativeAdapterFactoryReportService", getReportService());
					creativeAdapterFactoryParams.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
					creativeAdapterFactoryParams.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
					creativeAdapterFactoryParams.put("CreativeAdapterFactoryClientConfigOptions", getClientConfigOptions());
					creativeAdapterFactoryParams.put("CreativeAdapterFactoryMaxAdWidth", mMaxAdWidth);
					creativeAdapterFactoryParams.put("CreativeAdapterFactoryMaxAdHeight", mMaxAdHeight);

					try {
						ReflectionMethod instantiateCreativeAdapterFactoryMethod = new ReflectionMethod(creativeAdapterFactoryClass, "instantiate", CreativeAdapterType.class, Map.class);
						// instantiate is static, so the receiver is null. The adapter type asks
						// the factory for a banner adapter.
						Object creativeAdapterObject = instantiateCreativeAdapterFactoryMethod.invokeObject(null, CreativeAdapterType.CreativeBannerAdapter, creativeAdapterFactoryParams);
						if (creativeAdapterObject instanceof CreativeAdapter) {
							return (CreativeAdapter) creativeAdapterObject;
						}

						AdLog.e(LOG_TAG, "CreativeAdapterObject loaded through reflection is not an instance of CreativeAdapter. (Likely null)");
					} catch (NoSuchMethodException noSuchMethodException) {
						AdLog.e(LOG_TAG, "Failed to perform reflection inside createCreativeAdapter with message: " + noSuchMethodException.toString());
					}
				} else {
					AdLog.e(LOG_TAG, "CreativeAdapterFactoryClass loaded through reflection is null.");
				}

				// Leaves the switch so a third-party failure reaches the shared log line and null
				// return below.
				break;
			}

			default:
				// no-op
				break;
		}

		AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
		return null;
	}

	@Override
	public void destroy() {
		// An ad that finished loading but was never shown is reported as discarded, with the time
		// since its load completed.
		if (mLoadState == Banner.LoadState.AD_READY && mQueuedAdResult != null) {
			getReportService().reportDiscardedAd(mQueuedAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime, AdEvent.DiscardCause.Destroyed);
		}

		// mDestroyed is set before the timers are cancelled and the adapters torn down, so
		// onLoadedAd, rotate and startRotation ignore anything that arrives later.
		mDestroyed = true;
		mLoadState = Banner.LoadState.IDLE;
		mDisplayState = Banner.DisplayState.HIDDEN;
		cancelCreativeLoadTimeout();
		stopRotation();

		// Each adapter gets onBeforeDestroy before destroyAd, the same order used everywhere an
		// adapter is thrown away.
		if (mQueuedCreativeAdapter != null) {
			onBeforeDestroy(mQueuedCreativeAdapter);
			mQueuedCreativeAdapter.destroyAd();
			mQueuedCreativeAdapter = null;
		}

		if (mCreativeAdapter != null) {
			onBeforeDestroy(mCreativeAdapter);
			mCreativeAdapter.destroyAd();
			mCreativeAdapter = null;
		}

		mAdResult = null;
		mFBDelegate = null;
		mQueuedAdResult = null;
		mRequestId = null;
		mLoadCompleteTime = 0;
	}

	/**
	 * Without a delegate the volume is full (1.0).
	 */
	@Override
	public float getVolumeForAd() {
		if (mAdDelegate == null) {
			return 1.0f;
		}

		return mAdDelegate.getVolumeForExpandedBannerAd(getAdSlotName());
	}

	@Override
	public void onClickedAd(CreativeAdapter adapter) {
		if (mAdDelegate != null) {
			mAdDelegate.onClickedAd(getAdSlotName());
		}
	}

	/**
	 * When an adapter reports impression-level revenue data, the full impression report for the
	 * current ad is sent.
	 */
	@Override
    public void onReceivedIlrd() {
        reportImpression();
    }

	/**
	 * Two cases. If the current, already shown third-party adapter fails while the slot is
	 * visible, it is reported as unfulfilled and the delegate is told, but the queue is left
	 * alone. Otherwise only the queued adapter's failure counts; a failure from any other adapter
	 * is stale and ignored.
	 */
	@Override
	public void onFailedToLoadAd(CreativeAdapter adapter, String errorMessage) {
		if (mCreativeAdapter == adapter &&
			mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
			mDisplayState != Banner.DisplayState.HIDDEN) {

			AdEvent.UnfulfilledBitmask unfulfilledBitmask = new AdEvent.UnfulfilledBitmask();
			unfulfilledBitmask.addCauseCode(29);
			getReportService().reportUnfulfilled(getAdSlotName(), getImpressionId(mAdResult, mRequestId), unfulfilledBitmask.getBitmask());

			if (mAdDelegate != null) {
				mAdDelegate.onFailedAd(getAdSlotName());
			}

			return;
		}

		if (mQueuedCreativeAdapter != adapter) {
			return;
		}

		// The timeout belongs to the failed adapter; loadNextCreative arms a new one if it finds
		// another line item.
		cancelCreativeLoadTimeout();

		// A third-party failure sets mProviderFailed and is reported against the line item. Any
		// other failure marks the request cause as LoadLineItemFailed and is reported against the
		// slot and request id.
		if (mQueuedAdResult != null && mQueuedAdResult.ad != null && mQueuedAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
			mProviderFailed = true;
			getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad, System.currentTimeMillis() - mLoadStartTime,
                                                    AdEvent.FailedLoadLineItemCause.ProviderFailed, errorMessage);
		} else {
			mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
			getReportService().reportFailedLoadLineItem(getAdSlotName(), mRequestId, null, System.currentTimeMillis() - mLoadStartTime,
					AdEvent.FailedLoadLineItemCause.LoadContentFailed, errorMessage);
		}

		loadNextCreative();
	}

	/**
	 * Ignored after destroy. A load from the current third-party adapter means the provider
	 * refreshed its own ad. If visible, it counts as an impression and the rotation timer is
	 * re-timed. If hidden, only a hidden impression is reported. A load from the queued adapter
	 * finishes the pending request.
	 */
	@Override
	public void onLoadedAd(CreativeAdapter adapter) {
		if (mDestroyed) {
			return;
		}

		// Computed first so the diagnostic track call below can record whether the loaded adapter
		// was the queued one.
		final boolean isQueuedAdapter = (mQueuedCreativeAdapter == adapter);

		if (mQueuedAdResult == null && adapter != null) {
			MeldelixAdsManager.makeTrackCall("ZADE_tracing",
																		"bannerControllerFailure",
																		"mQueuedAdResult=null",
																		adapter.getNetworkType(),
																		null,
																		mDisplayState.getEventState().toString(),
																		Boolean.toString(isQueuedAdapter),
																		getAdSlotName());
		}

		// The current adapter and result are both read here, so this branch relies on the current
		// ad being set whenever the current adapter is.
		if (mCreativeAdapter == adapter &&
			mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
			mDisplayState != Banner.DisplayState.HIDDEN) {

			// A throwing adapter still produces an impression report, with a placeholder network
			// type.
			String networkType = "networkType_missing";
            try {
                networkType = mCreativeAdapter.getNetworkType();
            } catch (Exception ignored) {
            }

			getReportService().reportImpression(mAdResult.ad, networkType, 0);

			if (mAdDelegate != null) {
				mAdDelegate.onDisplayedAd(getAdSlotName());
			}

			// check if rotation interval has changed
			int bannerRotationInterval = getBannerRotationInterval();

			// When the provider's rate changed, the pending tick is rescheduled from the original
			// rotation start time. Example: the rate changes from 30 to 60 s after 20 s have
			// passed, so the tick is posted for 40000 ms. If it changes to 15 s after 20 s, the
			// tick is posted at once.
			if (mIsRotating) {
				if (bannerRotationInterval != mRotationInterval) {
					mRotationInterval = bannerRotationInterval;

					long currentTime = System.currentTimeMillis();
					long elapsedTimeMillis = currentTime - mRotationStartTime;

					getHandler().removeCallbacks(mRotationDelayRunnable);
					if (elapsedTimeMillis >= bannerRotationInterval*1000L) {
						getHandler().post(mRotationDelayRunnable);
					} else {
						long remainingInterval = (mRotationInterval*1000L) - elapsedTimeMillis;
						getHandler().postDelayed(mRotationDelayRunnable, remainingInterval);
					}
				}

			}

			return;
		}
		// After a hidden impression the method goes on to the queued-adapter check below.
		if (mCreativeAdapter == adapter &&
			mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
			mDisplayState == Banner.DisplayState.HIDDEN) {

			getReportService().reportHiddenImpression(mAdResult.ad, System.currentTimeMillis() - mCreativeNewAndReusableLoadStartTime, mLoadState.getJsonValue());
		}

		if (mQueuedCreativeAdapter != adapter) {
			return;
		}

		// The queued ad is ready: the timeout is dropped and the completion time recorded, which
		// handleAdLoad and presentAd use for their reports.
		cancelCreativeLoadTimeout();
		mLoadCompleteTime = System.currentTimeMillis();

		handleAdLoad(false);
	}

	@Override
	public void onSelectAdsComplete(String token, List<AdSlotResult> results) {
		// Traced before the token check, so late responses for old requests are also recorded.
		final long duration = System.currentTimeMillis() - mRequestStartTime;
		MeldelixAdsManager.makeTrackCall("ZADE_tracing",
                                      "banner_selectAdsDidComplete",
                                      getAdSlotName(), null, null, null,
                                      Integer.toString(results.size()),
                                      Long.toString(duration));

		// Only the response to the latest loadAd call is processed. mRequestId is nulled on
		// destroy and on a hidden-load discard, so responses arriving after those are dropped too.
		if (mRequestId == null || !mRequestId.equals(token)) {
			return;
		}

        // Per-request counters and flags are reset here. Only the first result is used, since
        // loadAd asks for this one slot.
        mQueuedAdResult = null;
		mCreativesAttempted = 0;
		mProviderFailed = false;
		mClientTargetingFailed = false;
        if (results.size() > 0) {
            mQueuedAdResult = results.get(0);
        }

        if (mQueuedAdResult == null) {
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "No select ads result.");
			return;
		} else if (!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask)) {
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mQueuedAdResult.errorMessage);
			return;
		}

		// Every line item failure in loadNextCreative sets LoadLineItemFailed, so Unfulfilled
		// remains the cause only if no line item is tried at all.
		mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
		loadNextCreative();
	}

    /**
     * Hiding and showing the view cancel and re-enable in-flight adapter loads, both controlled by
     * the same manager flag.
     */
    @Override
    public void onViewHidden(){
        cancelLoadAd();
    }

    @Override
    public void onViewShown(){
        resetCancelFlag();
    }

    /**
     * Mirrors cancelLoadAd: works only when the flag is on, and skips the current adapter when it
     * is the same object as the queued one.
     */
    public void resetCancelFlag(){
        if (!MeldelixAdsManager.mopubBannerCancelBehavior) {
            return;
        }

        if (mQueuedCreativeAdapter != null) {
            mQueuedCreativeAdapter.resetCancelFlag();
        }

        if (mCreativeAdapter != null) {
            // the mCreativeAdapter could be the same as mQueuedCreativeAdapter. Make sure we are not calling resetCancelFlag twice.
            if (mQueuedCreativeAdapter != mCreativeAdapter) {
                mCreativeAdapter.resetCancelFlag();
            }
        }
    }

	/**
	 * The callbacks below belong to full-screen, close-timer and reward flows that a banner does
	 * not use, so they do nothing, and closing is always allowed.
	 */
	@Override
	public void onCreativeAdapterRequestClose(CreativeAdapter adapter) {
		// no-op
	}

	@Override
	public void onDisplayedDirectAd(CreativeAdapter adapter) {
		// no-op
	}

	@Override
	public void onFailedToDisplayDirectAd(CreativeAdapter adapter) {
		// no-op
	}

	@Override
	public void onDirectAdClosed(CreativeAdapter adapter) {
		// no-op
	}

	@Override
	public void onIncentivizedAdCredit() {
		// no-op
	}

	@Override
	public boolean isCloseAllowed() {
		return true;
	}

	@Override
	public void handleSerialW2EProceed() {
		// no-op
	}

	/**
	 * Called when the container leaves the screen. If a rotation was waiting for its ad, that
	 * attempt is reported as abandoned with stopRotation true, so handleAdFailure does not restart
	 * the timer.
	 */
	@Override
	public void onAdContainerHidden(AdContainer adContainer) {
		if (mCreativeAdapter != null) {
			mCreativeAdapter.onAdHidden();
		}

		mLastHiddenTime = System.currentTimeMillis();
		if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
			handleAdFailure(AdEvent.FailedAdCause.AdAbandoned, "adContainer hidden while loading the next ad", true);
		}

		// The return value shows whether a tick was pending, and the stopped-rotation report is
		// sent only in that case.
		boolean stoppedRotation = stopRotation();

		// Time the slot was visible. Example: visible at 1000 and hidden at 6000 gives 5000. It
		// stays 0 if the slot was never visible.
		long elapsedTimeMillis = 0;
		if (mLastVisibleTime != 0) {
			elapsedTimeMillis = mLastHiddenTime - mLastVisibleTime;
		}

		if (stoppedRotation) {
			getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult, RotationStoppedCause.Disabled.getJsonValue(), mRenderCountSinceRotationEnabled, elapsedTimeMillis);
		}

		// Checked before HIDDEN is set below, so two hide calls in a row report the disable only
		// once.
		if (mDisplayState != Banner.DisplayState.HIDDEN) {
			getReportService().reportDisableRotation(getAdSlotName(), mRequestId, mAdResult, mRenderCountSinceRotationEnabled, elapsedTimeMillis);
		}

		mRenderCountSinceRotationEnabled = 0;
		mDisplayState = Banner.DisplayState.HIDDEN;

		// With hidden loading off, the queued ad is thrown away and the request id cleared, so a
		// select-ads response still in flight fails the token check and the next show starts a
		// fresh load.
		if (!getClientConfigOptions().isBannerHiddenLoadEnabled()) {
			if (mQueuedCreativeAdapter != null) {
				onBeforeDestroy(mQueuedCreativeAdapter);
				mQueuedCreativeAdapter.destroyAd();
				mQueuedCreativeAdapter = null;
			}

			mQueuedAdResult = null;
			mLoadState = Banner.LoadState.IDLE;
			mRequestId = null;
		}
	}

	/**
	 * Called when the container comes on screen. Any pending tick is cleared and rotate runs at
	 * once, which either shows a ready ad or starts a load. Hidden time (0 on the first show) and
	 * the running visible count go into the enable report.
	 */
	@Override
	public void onAdContainerVisible(AdContainer adContainer) {
		if (mDestroyed) {
			return;
		}

		mLastVisibleTime = System.currentTimeMillis();

		stopRotation();

		if (mCreativeAdapter != null) {
			mCreativeAdapter.onAdVisible();
		}

		mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
		rotate();

		long elapsedTimeMillis = 0;
		if (mLastHiddenTime != 0) {
			elapsedTimeMillis = mLastVisibleTime - mLastHiddenTime;
		}

		getReportService().reportEnableRotation(getAdSlotName(), ++mVisibleCount, elapsedTimeMillis);
	}

	/**
	 * Collapsing an expanded creative restarts the timer, and resizing stops it, so an expanded ad
	 * is not rotated away.
	 */
	@Override
	public void onAdCollapsed() {
		startRotation();
	}

	@Override
	public void onAdResized() {
		stopRotation();
	}

	@Override
	public void pauseCloseDelayTimer() {
		// no-op
	}

	@Override
	public void resumeCloseDelayTimer() {
		// no-op
	}

	@Override
	public void restartCloseDelay() {
		// no-op
	}

	@Override
	public void setCloseAllowed() {
		// no-op
	}

	@Override
	public void disableWebViewInteraction() {
		// no-op
	}

	/**
	 * Passed to the shown adapter; does nothing when no ad is shown.
	 */
	@Override
	public void doExplicitClick() {
		if (mCreativeAdapter != null) {
			mCreativeAdapter.doExplicitClick();
		}
	}

	@Override
	public void setDelegate(BannerAdDelegate delegate) {
		mAdDelegate = delegate;
	}

	@Override
	public void setFacebookDelegate(FacebookDelegate delegate) {
		mFBDelegate = delegate;
	}

	/**
	 * Set the maximum width and height passed to the creative adapter factory.
	 * 
	 * @param maxWidth The maximum width to load a creative.
	 * @param maxHeight The maximum height to load a creative.
	 */
	public void setMaxAdSize(int maxWidth, int maxHeight) {
		// Sent to third-party adapter factories as the max width and height entries.
		mMaxAdWidth = maxWidth;
		mMaxAdHeight = maxHeight;
	}

	/**
	 * Starts a select-ads request. The random request id is the token checked in
	 * onSelectAdsComplete. The load counts as a precache when the slot is not waiting to show, for
	 * example while hidden.
	 */
	private void loadAd() {
		mLoadState = Banner.LoadState.LOADING_AD;
		mLoadStartTime = System.currentTimeMillis();
		mRequestStartTime = mLoadStartTime;
		mRequestId = UUID.randomUUID().toString();
		mIsPrecache = mDisplayState != Banner.DisplayState.READY_TO_ROTATE;
		getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache);
		getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId, getLocalTargetingParameters(), getConfiguration().getMaxBannerLineItems(), this);
	}

	/**
	 * The timeout is armed before the adapter starts loading. Both start times are stamped, and
	 * presentAd also resets the second one when an adapter is reused.
	 */
	private void loadAdCreative() {
		startCreativeLoadTimeout();
		mCreativeLoadStartTime = System.currentTimeMillis();
		mCreativeNewAndReusableLoadStartTime = mCreativeLoadStartTime;
		mQueuedCreativeAdapter.loadAd(getActivityContext());
	}

	/**
	 * Walks the line items in order and skips any already attempted, so each is tried once per
	 * result, even across calls made after a failure or a timeout. The first item that passes
	 * model validation, adapter creation and adapter validation becomes the queued adapter.
	 * Example: the first item is invalid, the second yields no adapter and the third is valid, so
	 * three attempts are counted and the third is loaded. If nothing is left, the load fails with
	 * the last recorded cause.
	 */
	private void loadNextCreative() {
		if (mQueuedAdResult == null) {
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mQueuedAdResult was null");
			return;
		}

		if (mQueuedAdResult.ads == null || mQueuedAdResult.ads.size() == 0) {
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mQueuedAdResult.errorMessage);
			return;
		}

		boolean foundAd = false;

		for (LineItem lineItem : mQueuedAdResult.ads) {
			if (!lineItem.hasAttemptedLoad()) {
				lineItem.onAttemptedLoad();

				// The attempt index is reported before it is incremented, so the first line item
				// is reported as attempt 0.
				getReportService().reportLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
				mCreativesAttempted++;

				AdValidation validationResult = validateAdModel(lineItem);
				if (!validationResult.isValid()) {
					mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
					getReportService().reportFailedLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime,
                                                                AdEvent.FailedLoadLineItemCause.InvalidLineItem, validationResult.errorMessage);
				} else {
					CreativeAdapter adapter = createCreativeAdapter(lineItem);
					if (adapter == null) {
						mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
						getReportService().reportFailedLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime,
                                                                    AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
					} else {
						validationResult = adapter.validateAd();
						if (!validationResult.isValid()) {
							if (adapter != null) {
								adapter.destroyAd();
							}

							mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
							getReportService().reportFailedLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime,
                                                                        AdEvent.FailedLoadLineItemCause.InvalidContent, validationResult.errorMessage);
						} else {
							// The previous queued adapter, for example one that failed or timed
							// out, is destroyed only now that a replacement exists.
							if (mQueuedCreativeAdapter != null) {
								onBeforeDestroy(mQueuedCreativeAdapter);
								mQueuedCreativeAdapter.destroyAd();
								mQueuedCreativeAdapter = null;
							}
							mQueuedCreativeAdapter = adapter;
							// Records the chosen line item on the result; the timeout, load
							// reports and presentAd all read it from here.
							mQueuedAdResult.ad = lineItem;

							foundAd = true;

							onCreatedCreativeAdapter(mQueuedCreativeAdapter);

							break;
						}
					}
				}
			}
		}

		MeldelixAdsManager.makeTrackCall("ZADE_tracing", "banner_loadNextCreative",
				getAdSlotName(), foundAd ? "foundAd" : "failed", null, null, null,
				Integer.toString(mCreativesAttempted));
		if (foundAd) {
			loadAdCreative();
		} else {
			handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
		}
	}

	/**
	 * Return true if it's not enough memory to show and false if it is good to show
	 */
	private boolean memoryThreshold() {
		// Memory stats are always reported. It returns true, failing the ad and notifying the
		// delegate, only when the threshold feature is on and usage is over the threshold.
		// presentAd then returns without showing.
		AdLog.m(LOG_TAG, "showing " + getAdSlotName(), getActivityContext());

		HashMap<String, Object> data = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "SHOW " + getAdSlotName());
        getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforeShow, (Long) data.get(MemoryUtils.USED_PSS), (Long) data.get(MemoryUtils.AVAILABLE_PSS), MeldelixAdsManager.getMemoryThreshold(), (Long) data.get(MemoryUtils.THRESHOLD_PSS), (Long) data.get(MemoryUtils.TOTAL_DEVICE_MEM), (String) data.get(MemoryUtils.MESSAGE));

		// Check if the memory threshold features is enabled
		if (MeldelixAdsManager.isMemoryThresholdEnabled()) {
			if ((Boolean) data.get(MemoryUtils.IS_WITHIN_MEMORY_THRESHOLD) == false) {
				// not enough memory, do not show ad
				handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, (String) data.get(MemoryUtils.MESSAGE), false);

				if (mAdDelegate != null) {
					mAdDelegate.onFailedMemoryThreshold("SHOW", getAdSlotName());
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * The runnable captured the adapter it was armed for, so a timeout for an adapter that has
	 * since been replaced is ignored. Otherwise the timeout is reported and the next line item is
	 * tried.
	 */
	private void onCreativeLoadTimeout(CreativeAdapter adapter) {
		if (adapter != mQueuedCreativeAdapter) {
			return;
		}

		if (AdLog.isEnabled()) {
			AdLog.i(LOG_TAG, "Creative load timed out.");
		}

		getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad, System.currentTimeMillis() - mLoadStartTime,
                                                    AdEvent.FailedLoadLineItemCause.LoadContentTimeout, "onCreativeLoadTimeout");
		loadNextCreative();
	}

	/**
	 * Shows the ready ad, but only while the slot is waiting to rotate. Otherwise the ad stays
	 * AD_READY until the next rotate. A queued adapter is shown as a new ad; without one, the
	 * current adapter is told to reuse the new result's line item.
	 */
	private void presentAd() {
		if (mDisplayState != Banner.DisplayState.READY_TO_ROTATE) {
			return;
		}

		boolean isNewAds = mQueuedCreativeAdapter != null;

		if (MeldelixAdsManager.memoryFeatureEnabled) {
			if (memoryThreshold())
				return;
		}

		// A current adapter that reports it is not safe to rotate blocks the swap, and the failure
		// restarts the rotation timer.
		if (mCreativeAdapter != null && !mCreativeAdapter.isSafeToRotate()) {
			handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "creativeAdapter is not isSafeToRotate", false);
			return;
		}

		// State moves to displayed and idle, and the queued result becomes the current result
		// before reporting, so the reports below read the new ad.
		mDisplayState = Banner.DisplayState.DISPLAYED_AD;
		mLoadState = Banner.LoadState.IDLE;
		mAdResult = mQueuedAdResult;
		mQueuedAdResult = null;

		// A Displayed event will occur at this point
		getReportService().reportDisplayedAd(mAdResult.ad,
				System.currentTimeMillis() - mAttemptStartTime,
				System.currentTimeMillis() - mLoadCompleteTime,
				mAttemptCount - 1);
		mRenderCount++;
		mRenderCountSinceRotationEnabled++;

		// The new adapter is shown in the container before the old one is destroyed, and then it
		// becomes the current adapter.
		if (isNewAds) {
			onBeforeShow(mQueuedCreativeAdapter, mAdContainer);
			mQueuedCreativeAdapter.showAd(mAdContainer);

        	if (mCreativeAdapter != null){
                onBeforeDestroy(mCreativeAdapter);
                mCreativeAdapter.destroyAd();
            }

            mCreativeAdapter = mQueuedCreativeAdapter;
            mQueuedCreativeAdapter = null;
        } else {
            // tell our creative adapter that the ad is being reused
            onBeforeReuse(mCreativeAdapter);
            mCreativeNewAndReusableLoadStartTime = System.currentTimeMillis();
			mCreativeAdapter.onReusedAd(mAdResult.ad);
        }

		// Once the creative type is determined lets handle the post-processing
        // of this event.
        if (!isNewAds && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            // reused third party creatives are not reported here
        } else {
            // Only first-party creatives go to the first-party revenue tracker.
            if (mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                MeldelixFirstPartyAdsImpressionTracker.getInstance().send(mCreativeAdapter.getRevenue());
            }

            reportMoPubImpression();

            if (mAdDelegate != null) {
                mAdDelegate.onDisplayedAd(getAdSlotName());
            }
        }

		AdLog.m(LOG_TAG, "displaying " + getAdSlotName() + " ", getActivityContext());

		// Each successful display arms the next rotation tick.
		startRotation();

		// A second memory snapshot is taken after the ad is shown.
		if (MeldelixAdsManager.memoryFeatureEnabled) {
			HashMap<String, Object> data =  MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
			getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterShow,(Long)data.get(MemoryUtils.USED_PSS), (Long)data.get(MemoryUtils.AVAILABLE_PSS),
													MeldelixAdsManager.getMemoryThreshold(),(Long)data.get(MemoryUtils.THRESHOLD_PSS),
													(Long)data.get(MemoryUtils.TOTAL_DEVICE_MEM),(String)data.get(MemoryUtils.MESSAGE));
		}
	}

	// Helper method for reporting the details of the incoming creative.
	private void reportImpression() {
		// Each adapter getter is wrapped separately, so a throwing adapter gives a placeholder
		// string instead of stopping the report. The current adapter and result must both be set.
		// The impression details are also saved to local storage as the last banner impression.
		String adNetworkId = null;
		String adNetworkRequestId = null;
        String adGroupId = null;

        try {
            adNetworkId = mCreativeAdapter.getNetworkType();
        } catch (Exception ignored) {
            adNetworkId = "networkType_missing";
        }

        try {
            adNetworkRequestId = mCreativeAdapter.getNetworkRequestID();
        } catch (Exception ignored) {
            adNetworkRequestId = "networkRequestID_missing";
        }

        try {
            adGroupId = mCreativeAdapter.getAdGroupId();
        } catch (Exception ignored) {
            adGroupId = "adGroupId_missing";
        }

        getReportService().reportImpression(mAdResult.ad, adNetworkId, 0);

        getReportService().reportImpressionDetails(mAdResult.ad.getImpressionId(), mCreativeAdapter.getRevenue(),
                adNetworkRequestId, adNetworkId, adGroupId, 0);

        String adUnitFormat = determineAdUnitFormat();

		getReportService().reportImpressionIlrd(mAdResult.ad.getImpressionId(), adUnitFormat, mCreativeAdapter);

        DefaultAdLocalStorage.setLastBannerAdImpressionDetails(getActivityContext(), new AdImpressionDetails(mAdResult.ad, adNetworkId, adGroupId));
    }

    // Reports the impression only when the current ad is served by MoPub.
    private void reportMoPubImpression() {
    	// Calling equals on the constant means a null provider id simply does not match.
    	if(MediatorType.MOPUB.toString().equals(mAdResult.ad.getProviderId())) {
            reportImpression();
        }
	}

	/**
	 * Runs on each timer tick and when the slot becomes visible. A cap of 0 means no limit. With a
	 * cap of 3, the third render stops rotation. When the slot is not hidden it is marked waiting
	 * to rotate, and each new attempt is counted and reported unless a load is already running.
	 */
	private void rotate() {
		if (mDestroyed) {
			return;
		}

		if (mAdResult != null) {
			if (mAdResult.ad.getRotationCap() != 0 && mRenderCount >= mAdResult.ad.getRotationCap()) {
				if (AdLog.isEnabled()) {
					AdLog.d(LOG_TAG, "Not rotating anymore, reached rotation cap of " + mRenderCount);
				}

				long elapsedTimeMillis = 0;
				if (mLastVisibleTime != 0) {
					elapsedTimeMillis = System.currentTimeMillis() - mLastVisibleTime;
				}

	            getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult, RotationStoppedCause.RotationCap.getJsonValue(), mRenderCountSinceRotationEnabled, elapsedTimeMillis);

				stopRotation();
				return;
			}
		}

		if (mDisplayState != Banner.DisplayState.HIDDEN) {
			mDisplayState = Banner.DisplayState.READY_TO_ROTATE;

			long elapsedLoadTimeMillis = 0;
			// Load time is reported only when a load has started. In idle it is 0.
			if (mLoadState != Banner.LoadState.IDLE) {
				elapsedLoadTimeMillis = System.currentTimeMillis() - mLoadStartTime;
			}

			if (mLoadState != Banner.LoadState.LOADING_AD) {
				mAttemptCount++;
				mAttemptStartTime = System.currentTimeMillis();

				getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), elapsedLoadTimeMillis, mAttemptCount - 1, null, "", "");
			}
		}

		// A tick during a load does not start a second load. The slot is already waiting, so
		// handleAdLoad presents the ad when the load finishes.
		if (mLoadState == Banner.LoadState.LOADING_AD) {
			// ignore tick event if we are already loading a creative
			return;
		}

		if (mLoadState == Banner.LoadState.AD_READY) {
			presentAd();
		} else {
			loadAd();
		}
	}

	/**
	 * Arms the next tick. The first start sets the render count to 1 for the ad just shown. The
	 * interval is read again each time, since it can change with the ad.
	 */
	private void startRotation() {
		if (mDestroyed) {
			return;
		}

		if (!mIsRotating) {
			mIsRotating = true;
			mRenderCount = 1;
		}

		mRotationInterval = getBannerRotationInterval();

		// With no ad or no interval: if the last load failed, a retry tick is scheduled after the
		// configuration default. Otherwise rotation stops, is reported as interval zero, and no
		// tick is armed.
		if (mAdResult == null || mAdResult.ad == null || mRotationInterval <= 0) {
			if (mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD) {
				stopRotation();

				mRotationDelayRunnable = new Runnable() {
					@Override
					public void run() {
						rotate();
					}
				};

				getHandler().postDelayed(mRotationDelayRunnable, getConfiguration().getDefaultBannerRotationInterval() * 1000L);
			} else {
				long elapsedTimeMillis = 0;
				if (mLastVisibleTime != 0) {
					elapsedTimeMillis = System.currentTimeMillis() - mLastVisibleTime;
				}

				getReportService().reportStoppedRotation(getAdSlotName(), mRequestId, mAdResult, RotationStoppedCause.RotationIntervalZero.getJsonValue(), mRenderCountSinceRotationEnabled, elapsedTimeMillis);
			}

			return;
		}

		// Any pending tick is removed first, so only one tick is ever scheduled.
		stopRotation();

		mRotationStartTime = System.currentTimeMillis();

		mRotationDelayRunnable = new Runnable() {
			@Override
			public void run() {
				rotate();
			}
		};

		// Adaptive rotation: subtract the duration of the last ad request from the rotation interval
		long bannerRotateInterval = mRotationInterval * 1000L;
		if (getClientConfigOptions().isAdaptiveRotateEnabled()) {
			bannerRotateInterval -= mRequestDuration;
		}

		// Rotate right away when nothing of the interval is left.
		if (bannerRotateInterval <= 0) {
			mRotationDelayRunnable.run();
		} else {
			getHandler().postDelayed(mRotationDelayRunnable, bannerRotateInterval);
		}
	}

	/**
	 * Returns true only if a tick was pending; callers use this to decide whether to report a
	 * stop.
	 */
	private boolean stopRotation() {
		if (mRotationDelayRunnable != null) {
			getHandler().removeCallbacks(mRotationDelayRunnable);
			mRotationDelayRunnable = null;

			return true;
		}

		return false;
	}

	/**
	 * A memory-threshold failure always tells the delegate. Everything else happens only while the
	 * slot is waiting to rotate, and the move to ROTATION_FAILED means one failed attempt is
	 * reported once.
	 */
	void handleAdFailure(AdEvent.FailedAdCause cause, String message, boolean stopRotation) {
		if (cause == AdEvent.FailedAdCause.MemoryThreshold && mAdDelegate != null){
			mAdDelegate.onFailedAd(getAdSlotName());
		}

		if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
			mDisplayState = Banner.DisplayState.ROTATION_FAILED;

			String adNetworkRequestId = "";
			String adNetworkId = "";
			String adGroupId = "";
			Double revenue = null;
			// Without a current adapter the detail fields stay empty strings and the revenue stays
			// null.
			if (mCreativeAdapter != null) {
				adNetworkRequestId = mCreativeAdapter.getNetworkRequestID();
				adNetworkId = mCreativeAdapter.getNetworkType();
				adGroupId = mCreativeAdapter.getAdGroupId();
				revenue = mCreativeAdapter.getRevenue();
			}

			String impressionId = "";
			if (mAdResult != null && mAdResult.ad != null) {
				impressionId = mAdResult.ad.getImpressionId();
			}

			getReportService().reportFailedAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(), System.currentTimeMillis() - mAttemptStartTime, mAttemptCount - 1, cause, message, 0);
			getReportService().reportFailedAdDetails(impressionId, revenue, adNetworkRequestId, adNetworkId, adGroupId, 0);

			// Unless the caller asks to stop, the timer is re-armed so the slot tries again later.
			if (!stopRotation) {
				startRotation();
			}

			String ilrdId = getImpressionId(mQueuedAdResult, mRequestId);

			if (cause == AdEvent.FailedAdCause.Unfulfilled) {
				getReportService().reportUnfulfilled(getAdSlotName(), ilrdId, getUnfulfilledMask(mQueuedAdResult));

				if (mAdDelegate != null) {
					mAdDelegate.onFailedAd(getAdSlotName());
				}
			}
		}
	}

	/**
	 * A memory cause is reported and failed at once. A load still running moves to
	 * FAILED_TO_LOAD_AD, which also keeps the load failure from being reported twice for one
	 * request.
	 */
	void handleAdLoadFailure(AdEvent.FailedLoadAdCause cause, String message) {
		if (cause == AdEvent.FailedLoadAdCause.MemoryThreshold){
			getReportService().reportFailedLoadAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(),
												mIsPrecache,
												System.currentTimeMillis() - mLoadStartTime,
												cause,
												message,
												mCreativesAttempted,
												mDisplayState.getEventState(),
												AdEvent.RestartState.Never);
			handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, message, false);
		}

		if (mLoadState == Banner.LoadState.LOADING_AD) {
			mLoadState = Banner.LoadState.FAILED_TO_LOAD_AD;

			getReportService().reportFailedLoadAd(getAdSlotName(), mQueuedAdResult, getAdSlotType(), mIsPrecache, System.currentTimeMillis() - mLoadStartTime, cause, message, mCreativesAttempted, mDisplayState.getEventState(), AdEvent.RestartState.Never);
		}

		// If the slot was waiting, the load cause becomes a display cause: Unfulfilled and
		// AdAbandoned keep their meaning, and every other cause becomes LoadFailed.
		if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
			AdEvent.FailedAdCause adFailedCause = AdEvent.FailedAdCause.LoadFailed;
			if (cause == AdEvent.FailedLoadAdCause.Unfulfilled) {
				adFailedCause = AdEvent.FailedAdCause.Unfulfilled;
			} else if (cause == AdEvent.FailedLoadAdCause.AdAbandoned) {
				adFailedCause = AdEvent.FailedAdCause.AdAbandoned;
			}

			handleAdFailure(adFailedCause, message, false);
		}
	}

	/**
	 * Only a running load can complete, so a late load is ignored. The request duration recorded
	 * here is what adaptive rotation subtracts.
	 */
	void handleAdLoad(boolean isCached) {
		if (mLoadState != Banner.LoadState.LOADING_AD) {
			return;
		}

		mLoadState = Banner.LoadState.AD_READY;
		long currentTime = System.currentTimeMillis();
		mRequestDuration = currentTime - mLoadStartTime;

		// A loaded event will be sent at this point
		getReportService().reportLoadedAd(mQueuedAdResult.ad, mIsPrecache, isCached, mRequestDuration, currentTime - mCreativeLoadStartTime, mCreativesAttempted, mDisplayState.getEventState(), AdEvent.RestartState.Never);
		// Reads the queued adapter's details, so it must run before presentAd moves that adapter
		// to current.
		getReportService().reportLoadedAdDetails(mQueuedAdResult.ad, mRequestId, mQueuedCreativeAdapter.getNetworkRequestID(), mQueuedCreativeAdapter.getNetworkType(), mQueuedCreativeAdapter.getAdGroupId(), mQueuedCreativeAdapter.getRevenue());

		if (mAdDelegate != null) {
			mAdDelegate.onLoadedAd(getAdSlotName());
		}

		// Shows the ad now if the slot is waiting. Otherwise, for example while hidden, it stays
		// ready until the next rotate.
		presentAd();
	}

	void cancelCreativeLoadTimeout() {
		if (mCreativeLoadTimeoutRunnable != null) {
			if (AdLog.isEnabled()) {
				AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
			}

			getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
			mCreativeLoadTimeoutRunnable = null;
		}
	}

	/**
	 * A negative per-line-item timeout means the configuration value is used, and zero disables
	 * the timeout. Example: 5 s posts the timeout after 5000 ms. No timeout is armed for the
	 * result's last line item.
	 */
	void startCreativeLoadTimeout() {
		int timeoutSeconds = mQueuedAdResult.ad.getProviderTimeout();
        if (timeoutSeconds < 0) {
			timeoutSeconds = getConfiguration().getProviderTimeout();
		}

		if (timeoutSeconds > 0 && mQueuedAdResult.ad != mQueuedAdResult.lastAd) {
			if (AdLog.isEnabled()) {
				AdLog.i(LOG_TAG, "Starting Creative load time out.");
			}

			// The adapter is captured so onCreativeLoadTimeout can tell whether this timeout still
			// belongs to the queued adapter.
			final CreativeAdapter creativeAdapter = mQueuedCreativeAdapter;
			mCreativeLoadTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					onCreativeLoadTimeout(creativeAdapter);
				}
			};

			getHandler().postDelayed(mCreativeLoadTimeoutRunnable, timeoutSeconds * 1000L);
		} else {
			if (AdLog.isEnabled()) {
				AdLog.i(LOG_TAG, "Not Starting Creative load time out");
			}
		}
	}

	// fields
	protected CreativeAdapter mCreativeAdapter;
	/**
	 * The adapter that is loading or ready but not yet shown. mCreativeAdapter above is the one in
	 * the container.
	 */
	protected CreativeAdapter mQueuedCreativeAdapter;
	protected Banner.LoadState mLoadState = Banner.LoadState.IDLE;
	protected Banner.DisplayState mDisplayState = Banner.DisplayState.HIDDEN;
    /**
     * The result shown now, and the result being loaded. presentAd moves the second into the
     * first.
     */
    protected AdSlotResult mAdResult;
    protected AdSlotResult mQueuedAdResult;
	/**
	 * The pending rotation tick. It is non-null only while a tick is scheduled.
	 */
	private Runnable mRotationDelayRunnable = null;
	private BannerAdDelegate mAdDelegate;
	private FacebookDelegate mFBDelegate = null;
	private boolean mIsPrecache = false;
	/**
	 * Counts rotation attempts across the controller's life; reports send this count minus one as
	 * a zero-based index.
	 */
	private int mAttemptCount = 0;
	private long mAttemptStartTime;
	private long mLastHiddenTime = 0;
	private long mLastVisibleTime = 0;
	private int mVisibleCount = 0;
	private AdEvent.FailedLoadAdCause mFailedLoadAdCause;
	private long mRequestStartTime = 0;
	/**
	 * How long the last successful request took, from loadAd to load; adaptive rotation subtracts
	 * it.
	 */
	private long mRequestDuration = 0;
	private boolean mIsRotating = false;
	private long mRotationStartTime = 0;
	private int mRotationInterval = 0;
	/**
	 * Renders since rotation first started (checked against the rotation cap), and renders since
	 * the slot last became visible (reset on hide).
	 */
	private int mRenderCount = 0;
	private int mRenderCountSinceRotationEnabled = 0;
	private long mCreativeLoadStartTime;
	private long mCreativeNewAndReusableLoadStartTime;

	protected String mRequestId = null;
	/**
	 * Volatile, so a destroy is seen by callbacks that read the flag on other threads.
	 */
	private volatile boolean mDestroyed = false;
	private Runnable mCreativeLoadTimeoutRunnable = null;
	private final AdContainer mAdContainer;
	/**
	 * These stay -1 until setMaxAdSize is called, and are passed as they stand to adapter
	 * factories.
	 */
	private int mMaxAdWidth = -1; // the max width to load the creative
	private int mMaxAdHeight = -1; // the max height to load the creative
}
