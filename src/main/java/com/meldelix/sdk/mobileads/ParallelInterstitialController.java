/*
 * Runs several interstitial ad controllers side by side behind one interstitial ad. precache asks
 * the remote service to select ads for every controller not already being attempted, and the
 * select-ads listener hands each returned slot result to its controller to load. Each controller
 * carries a wrapper listener that updates a shared tracker before forwarding callbacks to the
 * app's delegate. The tracker holds a queue of loaded controllers ordered by revenue, then
 * priority, and a set of controllers in flight. show pops the best loaded controller and displays
 * it, moving on to the next loaded one if display fails. Report calls record each load request,
 * each auction and which controller won and why.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;

class ParallelInterstitialController
    implements InterstitialAd
{
    /**
     * Short codes sent with client auction results: a FULL or PARTIAL prefix is joined by an
     * underscore to CPM, PRIORITY or OTHER, giving for example "PARTIAL_CPM".
     */
    interface WINNING_REASON
    {
        static final String CPM = "CPM";
        static final String FULLY_LOADED = "FULL";
        static final String PARTIALLY_LOADED = "PARTIAL";
        static final String PRIORITY = "PRIORITY";
        static final String OTHER = "OTHER";
    }

    /**
     * Wraps one controller's callbacks: it first keeps the shared tracker current for that
     * controller, then forwards to the app delegate. That delegate stays null until the outer
     * setDelegate pushes it down, so every forward is null-checked.
     */
    class PALInterstitialListener implements InterstitialAdDelegate
    {
        /**
         * The controller this listener was installed on, used to identify it in the tracker.
         */
        private InterstitialController controller;
        private InterstitialAdDelegate delegate;

        PALInterstitialListener(InterstitialController controller)
        {
            this.controller = controller;
        }

        public InterstitialAdDelegate getDelegate()
        {
            return this.delegate;
        }

        /**
         * If another controller is loaded, show(placement) pops and displays it; a failure there
         * lands back here through that controller's listener. Failures therefore walk down the
         * queue until it is empty, and only then is the app told, using this listener's line item
         * name.
         */
        private void showNextIfLoadedOtherWiseNotifyWithError(String lineItemName, boolean videoDisplayed, String placement)
        {
            if (! ParallelInterstitialController.this.interstitialControllersTracker.containsLoadedControllers())
            {
                if (this.delegate != null)
                    this.delegate.onFailedToDisplayAd(lineItemName, videoDisplayed, placement);
            }
            else
            {
                ParallelInterstitialController.this.show(placement);
            }
        }

        public void setDelegate(InterstitialAdDelegate delegate)
        {
            this.delegate = delegate;
        }

        public float getVolumeForAd(String lineItemName)
        {
            // With no delegate the ad is given volume 0.
            if (this.delegate != null)
                return this.delegate.getVolumeForAd(lineItemName);
            return 0.0F;
        }

        public void onClickedAd(String lineItemName, String placement)
        {
            if (this.delegate != null)
                this.delegate.onClickedAd(lineItemName, placement);
        }

        public void onDismissedAd(String lineItemName, boolean videoDisplayed, String placement)
        {
            // Dismiss, memory failure, display failure, load failure and skip all drop the
            // controller from the attempted set, so the next precache requests it again.
            ParallelInterstitialController.this.interstitialControllersTracker.removeFromAttempted(this.controller);
            if (this.delegate != null)
                this.delegate.onDismissedAd(lineItemName, videoDisplayed, placement);
        }

        public void onDisplayedAd(String lineItemName, String placement)
        {
            // Reports before forwarding; show has already polled this controller from the queue,
            // so the queue head is now the runner-up.
            reportClientAuctionResultTaxonomy(this.controller);
            if (this.delegate != null)
                this.delegate.onDisplayedAd(lineItemName, placement);
        }

        public void onFailedMemoryThreshold(String lineItemName, String message, String placement)
        {
            ParallelInterstitialController.this.interstitialControllersTracker.removeFromAttempted(this.controller);
            if (this.delegate != null)
                this.delegate.onFailedMemoryThreshold(lineItemName, message, placement);
        }

        public void onFailedToDisplayAd(String lineItemName, boolean videoDisplayed, String placement)
        {
            ParallelInterstitialController.this.interstitialControllersTracker.removeFromAttempted(this.controller);
            // The failure is not forwarded directly; the helper first tries the next loaded
            // controller.
            showNextIfLoadedOtherWiseNotifyWithError(lineItemName, videoDisplayed, placement);
        }

        public void onFailedToLoadAd(String lineItemName)
        {
            ParallelInterstitialController.this.interstitialControllersTracker.removeFromAttempted(this.controller);
            if (this.delegate != null)
                this.delegate.onFailedToLoadAd(lineItemName);
        }

        public void onLoadedAd(String lineItemName)
        {
            // Only a successful load enters the queue, and the controller stays in the attempted
            // set, so precache won't request it again until it is dismissed, fails or is skipped.
            ParallelInterstitialController.this.interstitialControllersTracker.addLoaded(this.controller);
            if (this.delegate != null)
                this.delegate.onLoadedAd(lineItemName);
        }

        public void onSkippedAd(String lineItemName)
        {
            ParallelInterstitialController.this.interstitialControllersTracker.removeFromAttempted(this.controller);
            if (this.delegate != null)
                this.delegate.onSkippedAd(lineItemName);
        }
    }

    /**
     * Orders higher revenue first and breaks ties with the lower priority value first. For
     * example, revenue 2.0 sorts before 1.5, and at equal revenue priority 1 sorts before priority
     * 3.
     */
    static class InterstitialControllerComparator
            implements Comparator<InterstitialController>
    {
        private static int compareRevenueDescending(InterstitialController o1, InterstitialController o2)
        {
            // Arguments are swapped to get descending order: a negative result means o1 earns more
            // than o2.
            return Double.compare(o2.getRevenue(), o1.getRevenue());
        }

        private static int comparePriorityAscending(InterstitialController o1, InterstitialController o2)
        {
            return Double.compare(o1.getPriority(), o2.getPriority());
        }

        public int compare(InterstitialController o1, InterstitialController o2)
        {
            int revenueOrder = compareRevenueDescending(o1, o2);
            return revenueOrder == 0 ? comparePriorityAscending(o1, o2) : revenueOrder;
        }
    }

    /**
     * Receives the remote service's selectAds answer and starts loading the returned slots.
     */
    class PALSelectAdsListener
            implements SelectAdsListener
    {
        public void onSelectAdsComplete(String requestId, List<AdSlotResult> selectedAdSlotResults)
        {
            // Only the map-based overload below is used by this class.
            throw new UnsupportedOperationException("This method should never be called, and will go away in a future release");
        }

        public void onSelectAdsComplete(List<String> loadedAdSlotNamesWithData, String requestId, Map<String, AdSlotResult> selectedAdSlotResultsMap)
        {
            // A null map becomes empty, so each lookup below yields a null result instead of
            // throwing.
            Map<String, AdSlotResult> resultsMap = selectedAdSlotResultsMap == null ? Collections.emptyMap() : selectedAdSlotResultsMap;
            // The auction is reported before loading, so its loaded count reflects the queue as it
            // was before these new loads.
            reportClientAuctionTaxonomy();
            loadLineItemsByInterstitialControllers(loadedAdSlotNamesWithData, requestId, resultsMap);
        }
    }

    /**
     * Shared state between the outer controller and every wrapper listener. Both collections are
     * concurrent or synchronized types, so calls from different threads don't corrupt them.
     */
    static class PALInterstitialControllersTracker
    {
        private PriorityBlockingQueue<InterstitialController> loadedControllers;
        private Set<InterstitialController> attemptedControllers;

        PALInterstitialControllersTracker(int queueCapacity)
        {
            // The capacity is only the initial size; a PriorityBlockingQueue grows without bound,
            // and the comparator decides what peek and poll return.
            this.loadedControllers = new PriorityBlockingQueue(queueCapacity, new ParallelInterstitialController.InterstitialControllerComparator());
            this.attemptedControllers = Collections.synchronizedSet(new HashSet());
        }

        void addLoaded(InterstitialController controller)
        {
            this.loadedControllers.add(controller);
        }

        void addToAttempted(Collection<InterstitialController> controllers)
        {
            this.attemptedControllers.addAll(controllers);
        }

        boolean containsLoadedControllers()
        {
            return !this.loadedControllers.isEmpty();
        }

        /**
         * Builds a new set, so the caller's collection and the attempted set are left unchanged.
         */
        Set<InterstitialController> getUnattempted(Collection<InterstitialController> allControllers)
        {
            Set<InterstitialController> controllers = new HashSet(allControllers);
            controllers.removeAll(this.attemptedControllers);
            return controllers;
        }

        boolean isBeingAttempted(InterstitialController controller)
        {
            return this.attemptedControllers.contains(controller);
        }

        /**
         * The controller is marked attempted before loading starts, so a precache during loading
         * skips it. When precache has already added it, adding again changes nothing.
         */
        void load(InterstitialController controller, String requestId, AdSlotResult result)
        {
            controller.setRequestId(requestId);
            this.attemptedControllers.add(controller);
            prepareAndLoadCreative(controller, requestId, result);
        }

        /**
         * Loading is driven by feeding the controller its single selected slot result. That result
         * may be null when the selection map had no entry for this slot name.
         */
        private void prepareAndLoadCreative(InterstitialController controller, String requestId, AdSlotResult result)
        {
            controller.setInternalStatesToLoading();
            controller.onSelectAdsComplete(requestId, Collections.singletonList(result));
        }

        int loadedControllersSize()
        {
            return this.loadedControllers.size();
        }

        /**
         * peek leaves the best controller queued; popBestLoaded below removes it.
         */
        InterstitialController peekBestLoaded()
        {
            return this.loadedControllers.peek();
        }

        InterstitialController popBestLoaded()
        {
            return this.loadedControllers.poll();
        }

        void removeFromAttempted(InterstitialController controller)
        {
            this.attemptedControllers.remove(controller);
        }
    }

    private static final String LOG_TAG = ParallelInterstitialController.class.getSimpleName();
    private AdConfiguration adConfiguration;
    private AdRemoteService adRemoteService;
    private AdReportService adReportService;
    private AdTargetingParameters adTargetingParameters;
    private InterstitialAdDelegate delegate;
    private PALInterstitialControllersTracker interstitialControllersTracker;
    /**
     * Keyed by ad slot name. Controllers with the same slot name leave only the last one in the
     * map, although each still gets a wrapper listener.
     */
    private Map<String, InterstitialController> interstitialControllersMap;
    private PALSelectAdsListener selectAdsListener = new PALSelectAdsListener();
    /**
     * The id from the previous precache, sent with the auction report next to the current one.
     */
    private String previousRequestId;
    private String requestId;

    ParallelInterstitialController(List<InterstitialController> controllers, AdRemoteService remoteService, AdReportService reportService, AdConfiguration configuration)
    {
        // Sizes the tracker's queue to the number of controllers.
        this(controllers, remoteService, reportService, configuration, new AdTargetingParameters(), new PALInterstitialControllersTracker(controllers.size()));
    }

    ParallelInterstitialController(List<InterstitialController> controllers, AdRemoteService remoteService, AdReportService reportService, AdConfiguration configuration, AdTargetingParameters adTargetingParameters, PALInterstitialControllersTracker interstitialControllersTracker)
    {
        this.adRemoteService = remoteService;
        this.adReportService = reportService;
        this.adConfiguration = configuration;
        this.interstitialControllersMap = createMapForControllersAndAddListeners(controllers);
        this.adTargetingParameters = adTargetingParameters;
        this.interstitialControllersTracker = interstitialControllersTracker;
    }

    /**
     * Reinstalls the wrapper on any controller whose delegate was replaced or cleared, then gives
     * each wrapper the app delegate. The cast succeeds because the check just before guarantees a
     * wrapper is in place.
     */
    private void addDelegateToInterstitialControllerListeners()
    {
        Iterator<InterstitialController> iterator = getInterstitialControllers().iterator();
        while(iterator.hasNext())
        {
            InterstitialController controller = iterator.next();

            updateBadControllerListenerJustInCase(controller);

            PALInterstitialListener listener = (PALInterstitialListener) controller.getDelegate();
            listener.setDelegate(this.delegate);
        }
    }

    private void addLifeCycleListenersToController(InterstitialController controller)
    {
        controller.setDelegate(new PALInterstitialListener(controller));
    }

    /**
     * Installs the wrapper listeners while building the map, so every controller reports into the
     * tracker from construction on.
     */
    private Map<String, InterstitialController> createMapForControllersAndAddListeners(List<InterstitialController> controllers)
    {
        Map<String, InterstitialController> controllersMap = new HashMap<String, InterstitialController>();
        for (InterstitialController controller : controllers)
        {
            addLifeCycleListenersToController(controller);
            controllersMap.put(controller.getAdSlotName(), controller);
        }

        return controllersMap;
    }

    private boolean delegateIsNotPALInterstitialListener(InterstitialAdDelegate currentDelegate)
    {
        return !(currentDelegate instanceof PALInterstitialListener);
    }

    private void destroyInterstitialControllers()
    {
        for (InterstitialController controller : getInterstitialControllers())
        {
            controller.destroy();
        }
    }

    private List<String> getControllerNames(Collection<InterstitialController> controllers)
    {
        List<String> controllerNames = new ArrayList();
        for (InterstitialController controller : controllers)
        {
            controllerNames.add(controller.getAdSlotName());
        }
        return controllerNames;
    }

    private List<String> getOfferImageUrlFromInterstitialControllers()
    {
        List<String> result = new ArrayList();
        for (InterstitialController controller : getInterstitialControllers())
        {
            if (controller.offerImageUrl() != null)
            {
                result.add(controller.offerImageUrl());
            }
        }
        return result;
    }

    /**
     * Returns CPM when the new controller earns more than the runner-up, else PRIORITY when its
     * priority value is lower, else OTHER. For example, revenues 3.0 against 2.0 give
     * Double.compare(2.0, 3.0) = -1, so CPM. Equal revenue with priority 1 against 2 gives
     * PRIORITY. With no runner-up the result is OTHER.
     */
    private String getWinningMetric(InterstitialController newController, InterstitialController previousController)
    {
        if (previousController != null)
        {
            if (InterstitialControllerComparator.compareRevenueDescending(newController, previousController) == -1)
            {
                return WINNING_REASON.CPM;
            }
            if (InterstitialControllerComparator.comparePriorityAscending(newController, previousController) == -1)
            {
                return WINNING_REASON.PRIORITY;
            }
        }

        return WINNING_REASON.OTHER;
    }

    private void loadLineItemsByInterstitialControllers(List<String> loadedAdSlotNamesWithData, String requestId, Map<String, AdSlotResult> selectedAdSlotResults)
    {
        // Slot names that don't match a controller are skipped.
        for (String loadedAdSlotNameWithData : loadedAdSlotNamesWithData)
        {
            InterstitialController controller = this.interstitialControllersMap.get(loadedAdSlotNameWithData);
            if (controller != null)
            {
                this.interstitialControllersTracker.load(controller, requestId, selectedAdSlotResults.get(loadedAdSlotNameWithData));
            }
        }
    }

    /**
     * Every unattempted controller is marked attempted before the request, so a second precache
     * before the answer arrives doesn't request them again. The request id is rotated before
     * reporting, so the report and selectAds share the new id.
     */
    private void loadUnattemptedAdsWithCallbackToListener(PALSelectAdsListener selectAdsListener)
    {
        Set<InterstitialController> unattemptedControllers = this.interstitialControllersTracker.getUnattempted(getInterstitialControllers());
        if (unattemptedControllers.isEmpty())
        {
            AdLog.i(LOG_TAG, "Skipping precache since all ads are still being attempted");
            return;
        }
        this.interstitialControllersTracker.addToAttempted(unattemptedControllers);
        updateCurrentAndPreviousRequestId();
        reportLoadAdTaxonomy();
        this.adRemoteService.selectAds(getControllerNames(unattemptedControllers), this.requestId, this.adTargetingParameters, this.adConfiguration.getMaxInterstitialLineItems(), selectAdsListener);
    }

    /**
     * Called when a controller is displayed. The +1 counts that controller, which show already
     * removed from the queue. With 3 controllers of which 2 were loaded, the queue holds 1 after
     * the pop, so the count is 2 and the prefix is PARTIAL. With all 3 loaded the count is 3 and
     * the prefix is FULL. With no runner-up, its name and revenue are sent as null.
     */
    private void reportClientAuctionResultTaxonomy(InterstitialController dismissedController)
    {
        InterstitialController peekControllerBest = this.interstitialControllersTracker.peekBestLoaded();
        boolean beyondPoolCheck = peekControllerBest == null;
        int loadedControllersCount = this.interstitialControllersTracker.loadedControllersSize() + 1;
        String fullOrPartial = loadedControllersCount == this.interstitialControllersMap.size() ? WINNING_REASON.FULLY_LOADED : WINNING_REASON.PARTIALLY_LOADED;

        this.adReportService.reportClientAuctionResult(dismissedController.getAdSlotName(), this.requestId
                , beyondPoolCheck ? null : peekControllerBest.getAdSlotName()
                , fullOrPartial + "_" + getWinningMetric(dismissedController, peekControllerBest)
                , loadedControllersCount
                , beyondPoolCheck ? null : Double.valueOf(peekControllerBest.getRevenue()));
    }

    private void reportClientAuctionTaxonomy()
    {
        // Sends the combined name, the current and previous request ids, the controller count and
        // how many are already loaded.
        this.adReportService.reportClientAuction(getName(), this.requestId, this.interstitialControllersMap.size(), this.interstitialControllersTracker.loadedControllersSize(),
                this.previousRequestId);
    }

    private void reportLoadAdTaxonomy()
    {
        this.adReportService.reportLoadAd(getName(), LineItem.AdSlotType.Interstitial, this.requestId, true);
    }

    private void setFacebookDelegateInInterstitialControllers(FacebookDelegate facebookDelegate)
    {
        for (InterstitialController controller : getInterstitialControllers())
        {
            controller.setFacebookDelegate(facebookDelegate);
        }
    }

    /**
     * Resets the controller's display state to IDLE, then shows it with the first argument true.
     */
    private void showFromInterstitialController(InterstitialController controller, String placement)
    {
        controller.mDisplayState = BaseInterstitialController.Interstitial.DisplayState.IDLE;
        controller.show(true, placement);
    }

    private void updateBadControllerListenerJustInCase(InterstitialController controller)
    {
        InterstitialAdDelegate currentDelegate = controller.getDelegate();
        if ((currentDelegate == null) || (delegateIsNotPALInterstitialListener(currentDelegate)))
        {
            addLifeCycleListenersToController(controller);
        }
    }

    private void updateCurrentAndPreviousRequestId()
    {
        // The old id is kept as previousRequestId for the next auction report before a fresh
        // random UUID replaces it.
        this.previousRequestId = this.requestId;
        this.requestId = UUID.randomUUID().toString();
    }

    public void addTargetingParameter(String key, AdTargetingValue value)
    {
        this.adTargetingParameters.add(key, value);
    }

    public void destroy()
    {
        destroyInterstitialControllers();
    }

    AdConfiguration getAdConfiguration()
    {
        return this.adConfiguration;
    }

    AdRemoteService getAdRemoteService()
    {
        return this.adRemoteService;
    }

    InterstitialAdDelegate getDelegate()
    {
        return this.delegate;
    }

    Collection<InterstitialController> getInterstitialControllers()
    {
        return this.interstitialControllersMap.values();
    }

    /**
     * Names are sorted first, so the same set of slots always gives the same name; slots "b" and
     * "a" give "a:b".
     */
    public String getName()
    {
        TreeSet<String> sortedControllerNames = new TreeSet<>(this.interstitialControllersMap.keySet());

        return TextUtils.join(":", sortedControllerNames);
    }

    public String getRequestId()
    {
        return this.requestId;
    }

    PALSelectAdsListener getSelectAdsListener()
    {
        return this.selectAdsListener;
    }

    public boolean isLoaded()
    {
        // Loaded means at least one controller sits in the loaded queue, not that all of them do.
        return this.interstitialControllersTracker.containsLoadedControllers();
    }

    public String offerImageUrl()
    {
        List<String> controllerOfferImageUrls = getOfferImageUrlFromInterstitialControllers();
        // Non-null URLs are joined with commas; null is returned when no controller has one.
        return controllerOfferImageUrls.isEmpty() ? null : TextUtils.join(",", controllerOfferImageUrls);
    }

    public void onPauseActivity()
    {
        AdLog.w(LOG_TAG, "Method onPauseActivity is unsupported");
    }

    public void onResumeActivity()
    {
        AdLog.w(LOG_TAG, "Method onResumeActivity is unsupported");
    }

    public void precache()
    {
        // Loads only controllers not already in flight or loaded; see
        // loadUnattemptedAdsWithCallbackToListener.
        loadUnattemptedAdsWithCallbackToListener(this.selectAdsListener);
    }

    public void removeAllTargetingParameters()
    {
        this.adTargetingParameters.removeAll();
    }

    public void removeTargetingParameter(String key)
    {
        this.adTargetingParameters.remove(key);
    }

    /**
     * Setting the delegate here is what makes callbacks reach the app, because each wrapper
     * forwards only to the delegate pushed down by this call.
     */
    public void setDelegate(InterstitialAdDelegate delegate)
    {
        this.delegate = delegate;
        addDelegateToInterstitialControllerListeners();
    }

    public void setFacebookDelegate(FacebookDelegate delegate)
    {
        setFacebookDelegateInInterstitialControllers(delegate);
    }

    public void show()
    {
        show(null);
    }

    public void show(String placement)
    {
        // Polling removes the best controller before display, so a concurrent show cannot pick the
        // same one.
        InterstitialController controller = this.interstitialControllersTracker.popBestLoaded();
        if (controller == null)
        {
            AdLog.w(LOG_TAG, "Failed to display ads because no ads have been loaded");

            if (this.delegate != null)
            {
                // With nothing loaded, the failure is reported under the combined name with
                // videoDisplayed false.
                this.delegate.onFailedToDisplayAd(getName(), false, placement);
            }
            return;
        }
        showFromInterstitialController(controller, placement);
    }

    public void show(boolean ignoredArgument)
    {
        show(ignoredArgument, null);
    }

    /**
     * The boolean only decides whether a warning is logged; display always goes through
     * show(placement).
     */
    public void show(boolean ignoredArgument, String placement)
    {
        if (! ignoredArgument)
            AdLog.w(LOG_TAG, "Argument 'preachedOnly' is ignored, PAL interstitial ads are only shown after precaching");
        show(placement);
    }
}
