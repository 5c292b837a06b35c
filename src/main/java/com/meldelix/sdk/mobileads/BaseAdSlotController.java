package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.IntentHelper;

import java.util.HashMap;
import java.util.UUID;

/**
 * Base logic that is common to ad slot controllers.
 *
 */
public abstract class BaseAdSlotController {
    
    private final Context mActivityContext;
    private final String mSlotName;
    private final LineItem.AdSlotType mSlotType;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    private final AdTargetingParameters mLocalTargeting;
    private final AdConfiguration mConfiguration;
    private final ClientConfigOptions mClientConfigOptions;
    private final HashMap<String, AdService> mAdServiceMap;
    private final Handler mHandler;

    protected final String mAppId;
    protected final int mClientId;

    protected int mCreativesAttempted;
    protected long mLoadStartTime;
    protected long mLoadCompleteTime;
    protected boolean mProviderFailed;
    protected boolean mClientTargetingFailed;

    /**
     * Creates a BaseAdSlotController.
     *
     * @param activityContext the current foreground activity.
     * @param parameters the parameter object.
     */
    public BaseAdSlotController(Context activityContext, BaseAdSlotControllerParameters parameters) {
        // This is called before any field is assigned. A subclass override runs before that
        // subclass's own fields are initialised.
        setInternalAdParametersToInitial();
        mActivityContext = activityContext;
        mSlotName = parameters.mSlotName;
        mSlotType = parameters.mSlotType;
        mRemoteService = parameters.mRemoteService;
        mReportService = parameters.mReportService;
        mLocalTargeting = new AdTargetingParameters();
        mConfiguration = parameters.mConfiguration;
        mClientConfigOptions = parameters.mClientConfigurationOptions;
        mAppId = parameters.mAppId;
        mClientId = parameters.mClientId;

        // The caller's map is copied, so later changes to it do not reach this controller. A null
        // or empty map is stored as null, which getAdServiceMap then returns.
        if (parameters.mAdServiceMap != null && !parameters.mAdServiceMap.isEmpty()) {
            mAdServiceMap = new HashMap<>();
            mAdServiceMap.putAll(parameters.mAdServiceMap);
        } else {
            mAdServiceMap = null;
        }

        // Work posted to this handler runs on the main thread of the given context.
        mHandler = new Handler(activityContext.getMainLooper());
    }

    /**
     * Add a local targeting parameter.
     *
     * @param varKey key
     * @param value value
     */
    public void addTargetingParameter(String varKey, AdTargetingValue value) {
        mLocalTargeting.add(varKey, value);
    }

    /**
     * Only services that also implement AdLifeCycleService are called. The order follows HashMap
     * iteration, not the order they were added in.
     */
    protected void forEachLifeCycleService(AdLifeCycleServiceAction action) {
        if (mAdServiceMap != null) {
            for (AdService service : mAdServiceMap.values()) {
                if (service instanceof AdLifeCycleService) {
                    action.perform((AdLifeCycleService) service);
                }
            }
        }
    }

    /**
     * Return the activity context of the ad slot controller.
     */
    public Context getActivityContext() {
        return mActivityContext;
    }

    /**
     * A null result gives a null ad.
     */
    protected LineItem getAd(AdSlotResult result) {
        LineItem ad = null;

        if (result != null) {
            ad = result.ad;
        }

        return ad;
    }

    /**
     * Return a map of user-configured {@link AdService}s.
     */
    public HashMap<String, AdService> getAdServiceMap() {
        return mAdServiceMap;
    }

    /**
     * Return the Ad Slot the controller is responsible for loading and showing.
     * @return AdSlot name
     */
    public String getAdSlotName() {
        return mSlotName;
    }

    /**
     * Get the type of ad.
     *
     * @return the type of this ad.
     */
    public LineItem.AdSlotType getAdSlotType() {
        return mSlotType;
    }

    /**
     * returns the ClientConfigOptions
     */
    public ClientConfigOptions getClientConfigOptions() {
        return mClientConfigOptions;
    }

    /**
     * returns the AdConfiguration
     */
    public AdConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * returns the Looper Handler
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * @return the unique identifier for the impression. It could be sourced from an ad or it could be created by this
     *         call.
     */
    public String getImpressionId(AdSlotResult selectAdsResponse, String defaultImpressionId) {
        // The first non-null value wins: the ad's impression id, then the response's requestId,
        // then the given default, then a new random UUID. Example: an ad with no impression id in
        // a response with requestId "r1" gives "r1" even when a default is passed. The result is
        // never null.
        String impressionId = null;

        if (selectAdsResponse != null) {
            if (selectAdsResponse.ad != null)
                impressionId = selectAdsResponse.ad.getImpressionId();

            if (impressionId == null) {
                impressionId = selectAdsResponse.requestId;
            }
        }

        if (impressionId != null) {
            defaultImpressionId = impressionId;
        }

        if (defaultImpressionId == null) {
            defaultImpressionId = UUID.randomUUID().toString();
        }

        return defaultImpressionId;
    }

    /**
     * Return the local targeting parameters.
     */
    public AdTargetingParameters getLocalTargetingParameters() {
        return mLocalTargeting;
    }

    /**
     * Return the {@link AdRemoteService} that is associated with this controller.
     *
     */
    public AdRemoteService getRemoteService() {
        return mRemoteService;
    }

    /**
     * Return the {@link AdReportService} that is associated with this controller.
     *
     */
    public AdReportService getReportService() {
        return mReportService;
    }

    /**
     * Starts from the server's mask when the result has a non-empty one, otherwise from an empty
     * mask. Cause codes for flags set during this load are then added.
     * setInternalAdParametersToInitial clears those flags.
     */
    protected String getUnfulfilledMask(AdSlotResult result) {
        AdEvent.UnfulfilledBitmask unfulfilledMask = null;
        if (result != null && !TextUtils.isEmpty(result.serverUnfulfilledBitmask)) {
            unfulfilledMask = new AdEvent.UnfulfilledBitmask(result.serverUnfulfilledBitmask);
        } else {
            unfulfilledMask = new AdEvent.UnfulfilledBitmask();
        }

        // cause code for failed client targeting
        if (mClientTargetingFailed) {
            unfulfilledMask.addCauseCode(28);
        }

        // cause code for a provider error
        if (mProviderFailed) {
            unfulfilledMask.addCauseCode(29);
        }

        return unfulfilledMask.getBitmask();
    }

    /**
     * Evaluate client targeting to determine if the given ad should be used.
     *
     * @param ad the ad to evaluate.
     * @return true if the targeting data says to use the ad.
     */
    protected boolean isClientTargetingValid(LineItem ad) {
        // Ads without client targeting always pass.
        if (!ad.hasClientTargeting()) {
            return true;
        }

        // Local targeting is copied into a fresh map for each evaluation, so evaluating cannot
        // change the stored parameters.
        HashMap<String, Object> targetingMap = new HashMap<String, Object>();
        mLocalTargeting.addToMap(targetingMap);
        return ad.getClientTargeting().evaluate(targetingMap);
    }

    protected void onBeforeDestroy(final CreativeAdapter adapter) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            public void perform(AdLifeCycleService service) {
                service.onBeforeDestroy(adapter);
            }
        });
    }

    protected void onBeforeReuse(final CreativeAdapter adapter) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            public void perform(AdLifeCycleService service) {
                service.onBeforeReuse(adapter);
            }
        });
    }

    protected void onBeforeShow(final CreativeAdapter adapter, final AdContainer container) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            public void perform(AdLifeCycleService service) {
                service.onBeforeShow(adapter, container);
            }
        });
    }

    /**
     * Only this callback also receives the controller's activity context.
     */
    protected void onCreatedCreativeAdapter(final CreativeAdapter adapter) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            public void perform(AdLifeCycleService service) {
                service.onCreatedCreativeAdapter(mActivityContext, adapter);
            }
        });
    }

    /**
     * Notify the contained lifecycle services that the creative adapter has created a view.
     *
     * @param view the view that has been created.
     * @param adapter the adapter that was used to create the view.
     */
    public void onCreatedView(final View view, final CreativeAdapter adapter) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            public void perform(AdLifeCycleService service) {
                service.onCreatedView(view, adapter);
            }
        });
    }

    /**
     * Open the target URL in the external web browser.
     *
     * @param url the target URL. It can be a click redirect URL.
     * @return true if the url was opened successfully, false otherwise.
     */
    public boolean openURL(String url) {
        return IntentHelper.launchBrowser(mActivityContext, url);
    }

    /**
     * Will remove all the local targeting parameters.
     */
    public void removeAllTargetingParameters() {
        mLocalTargeting.removeAll();
    }

    /**
     * Will remove a local targeting parameter.
     *
     * @param varKey key
     */
    public void removeTargetingParameter(String varKey) {
        mLocalTargeting.remove(varKey);
    }

    /**
     * Set the internal ad parameters to their initial values.
     */
    protected void setInternalAdParametersToInitial() {
        // Resets the per-load counters, timings and failure flags that getUnfulfilledMask reads.
        mCreativesAttempted = 0;
        mLoadCompleteTime = 0;
        mProviderFailed = false;
        mClientTargetingFailed = false;
        mLoadStartTime = 0;
    }

    /**
     * Validates that minimal data provided is in the ad model.
     *
     * @param ad the ad model returned by selectAds
     * @return a valid {@link AdValidation} instance.
     */
    protected AdValidation validateAdModel(LineItem ad) {
        AdValidation validation = new AdValidation();

        // A line item id of 0 counts as no ad. A valid result is one whose errorMessage is left
        // unset.
        if (ad == null || ad.getLineItemId() == 0 || !ad.hasAdContent()) {
            validation.errorMessage = "selectAds did not return an ad";
        } else {
            // An ad meant for another slot type is rejected even if it is otherwise complete.
            if (ad.getAdSlotType() != mSlotType) {
                validation.errorMessage = "wrong ad slot type";
            }
        }

        return validation;
    }
}
