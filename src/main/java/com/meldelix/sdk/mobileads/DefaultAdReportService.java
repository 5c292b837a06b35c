/*
 * Every report method ends in queue, which appends the event and tries to send. sendQueuedEvents
 * takes the whole queue as one batch and keeps mBatchInFlight set until the remote service's
 * listener answers. On success the flag clears and whatever queued in the meantime goes out. On
 * failure the flag clears but nothing is sent, so kept or new events wait for the next report
 * call. The only state is the queue and the flag, touched without locks, so the listener must
 * answer on the same thread as the report calls.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns each report call into one AdEvent named after the method without "report" (first letter
 * lower-cased), with the call's arguments by parameter name. A LineItem argument is written as its
 * "lineItemId", "impressionId" and "slotName"; an AdSlotResult as {"requestId", ...its chosen line
 * item}. Events go out in batches through AdRemoteService.reportEvents, one batch at a time; a
 * batch that fails with shouldRetry goes out again with the next batch, any other failed batch is
 * dropped. Called on the main thread.
 */
class DefaultAdReportService implements AdReportService {
  private static final String LOG_TAG = DefaultAdReportService.class.getSimpleName();

  /**
   * Every batch goes through its reportEvents. The constructor stores it without a null check, so
   * a null service fails at the first report.
   */
  private final AdRemoteService mRemoteService;
  /**
   * Events waiting to go out, oldest first. Taking a batch leaves it empty, and a failed batch
   * kept for retry goes back in at the front.
   */
  private final List<AdEvent> mQueuedEvents = new ArrayList<>();
  /**
   * True from handing a batch to reportEvents until either listener method runs. While it is set,
   * queue only appends, so at most one batch is in flight.
   */
  private boolean mBatchInFlight;

  DefaultAdReportService(AdRemoteService remoteService) {
    mRemoteService = remoteService;
  }

  @Override
  public void reportMobileSessionStart(String unityVersion) {
    // Each report method passes its event name, then its parameters as name and value pairs in
    // declaration order; here one pair gives the arguments a single "unityVersion" key.
    queue(event("mobileSessionStart", "unityVersion", unityVersion));
  }

  @Override
  public void reportNetworksInitialized(Map<String, Map<String, String>> networks, long durationMs, MediatorType mediatorType, boolean testMode) {
    // The networks map becomes a JSON object through the Map branch of event, and mediatorType, an
    // enum, is written as its toString text.
    queue(event("networksInitialized", "networks", networks, "durationMs", durationMs, "mediatorType", mediatorType, "testMode", testMode));
  }

  @Override
  public void reportSelectAdsCompleted(List<String> slotNames, String requestId, long totalMs, long callMs, long authMs, long prepareMs, long dataMs) {
    // slotNames becomes a JSON array through the List branch; the five long timings are written as
    // numbers.
    queue(event("selectAdsCompleted", "slotNames", slotNames, "requestId", requestId, "totalMs", totalMs, "callMs", callMs,
        "authMs", authMs, "prepareMs", prepareMs, "dataMs", dataMs));
  }

  @Override
  public void reportSelectAdsFailed(List<String> slotNames, String requestId, long totalMs, long callMs, long authMs, long prepareMs,
                                    AdEvent.FailedSelectAdsCause cause, String errorMessage) {
    // The same pairs as selectAdsCompleted minus dataMs, plus the cause as enum text and
    // errorMessage, which becomes JSON null rather than being dropped when null.
    queue(event("selectAdsFailed", "slotNames", slotNames, "requestId", requestId, "totalMs", totalMs, "callMs", callMs,
        "authMs", authMs, "prepareMs", prepareMs, "cause", cause, "errorMessage", errorMessage));
  }

  @Override
  public void reportLoadAd(String slotName, LineItem.AdSlotType slotType, String requestId, boolean precache) {
    // slotType is an enum and is written as text; precache is a plain boolean.
    queue(event("loadAd", "slotName", slotName, "slotType", slotType, "requestId", requestId, "precache", precache));
  }

  @Override
  public void reportLoadLineItem(LineItem lineItem, long elapsedMs, int creativesAttempted) {
    // No "lineItem" key is written: the LineItem branch of event puts lineItemId, impressionId and
    // slotName straight into the arguments, beside elapsedMs and creativesAttempted.
    queue(event("loadLineItem", "lineItem", lineItem, "elapsedMs", elapsedMs, "creativesAttempted", creativesAttempted));
  }

  @Override
  public void reportFailedLoadLineItem(LineItem lineItem, long elapsedMs, AdEvent.FailedLoadLineItemCause cause, String message) {
    // Shares its event name with the overload below, so the engine gets failedLoadLineItem either
    // way; this form carries no requestId.
    queue(event("failedLoadLineItem", "lineItem", lineItem, "elapsedMs", elapsedMs, "cause", cause, "message", message));
  }

  @Override
  public void reportFailedLoadLineItem(String slotName, String requestId, LineItem lineItem, long elapsedMs,
                                       AdEvent.FailedLoadLineItemCause cause, String message) {
    // The LineItem pair comes after the slotName pair, and JSONObject.put replaces an existing
    // key, so the written slotName is the line item's slot name, not the slotName argument.
    queue(event("failedLoadLineItem", "slotName", slotName, "requestId", requestId, "lineItem", lineItem,
        "elapsedMs", elapsedMs, "cause", cause, "message", message));
  }

  @Override
  public void reportLoadedAd(LineItem lineItem, boolean precache, boolean cached, long loadMs, long creativeMs, int creativesAttempted,
                             AdEvent.DisplayState displayState, AdEvent.RestartState restartState) {
    // Writes ten keys: the line item's three, then precache, cached, loadMs, creativeMs,
    // creativesAttempted and the two state enums as text.
    queue(event("loadedAd", "lineItem", lineItem, "precache", precache, "cached", cached, "loadMs", loadMs,
        "creativeMs", creativeMs, "creativesAttempted", creativesAttempted, "displayState", displayState, "restartState", restartState));
  }

  @Override
  public void reportLoadedAdDetails(LineItem lineItem, String requestId, String networkRequestId, String networkType, String adGroupId,
                                    Double revenue) {
    // revenue, the last pair, is a boxed Double. Null is written as JSON null, and a NaN or
    // infinite value is rejected by put, which leaves it out of the arguments.
    queue(event("loadedAdDetails", "lineItem", lineItem, "requestId", requestId, "networkRequestId", networkRequestId,
        "networkType", networkType, "adGroupId", adGroupId, "revenue", revenue));
  }

  @Override
  public void reportFailedLoadAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, boolean precache, long elapsedMs,
                                 AdEvent.FailedLoadAdCause cause, String message, int creativesAttempted,
                                 AdEvent.DisplayState displayState, AdEvent.RestartState restartState) {
    // result becomes a nested object under "result" holding requestId and, when its ad is not
    // null, that line item's three fields.
    queue(event("failedLoadAd", "slotName", slotName, "result", result, "slotType", slotType, "precache", precache,
        "elapsedMs", elapsedMs, "cause", cause, "message", message, "creativesAttempted", creativesAttempted,
        "displayState", displayState, "restartState", restartState));
  }

  @Override
  public void reportContinueLoadAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, boolean precache, long elapsedMs,
                                   AdEvent.FailedLoadAdCause cause, String message, int creativesAttempted,
                                   AdEvent.DisplayState displayState, AdEvent.RestartState restartState, boolean notYetReported) {
    // The same pairs as failedLoadAd plus notYetReported, so the two events differ only in their
    // name and that flag.
    queue(event("continueLoadAd", "slotName", slotName, "result", result, "slotType", slotType, "precache", precache,
        "elapsedMs", elapsedMs, "cause", cause, "message", message, "creativesAttempted", creativesAttempted,
        "displayState", displayState, "restartState", restartState, "notYetReported", notYetReported));
  }

  @Override
  public void reportRestartLoadAd(LineItem lineItem, String slotName, LineItem.AdSlotType slotType, String loadState, long elapsedMs) {
    // Here slotName follows lineItem, so the slotName argument replaces the line item's slot name
    // in the arguments.
    queue(event("restartLoadAd", "lineItem", lineItem, "slotName", slotName, "slotType", slotType, "loadState", loadState,
        "elapsedMs", elapsedMs));
  }

  @Override
  public void reportAttemptAd(String slotName, LineItem.AdSlotType slotType, String loadState, long loadMs, int attempt,
                              String impressionId, String networkType, String adGroupId) {
    // attemptAd carries no LineItem, so impressionId, networkType and adGroupId come in as
    // separate strings.
    queue(event("attemptAd", "slotName", slotName, "slotType", slotType, "loadState", loadState, "loadMs", loadMs,
        "attempt", attempt, "impressionId", impressionId, "networkType", networkType, "adGroupId", adGroupId));
  }

  @Override
  public void reportShowLineItem(LineItem lineItem, long elapsedMs) {
    // The line item's three fields plus elapsedMs: four keys in all.
    queue(event("showLineItem", "lineItem", lineItem, "elapsedMs", elapsedMs));
  }

  @Override
  public void reportDisplayedAd(LineItem lineItem, long attemptMs, long openMs, int attempt) {
    // The line item's three fields plus attemptMs, openMs and attempt: six keys.
    queue(event("displayedAd", "lineItem", lineItem, "attemptMs", attemptMs, "openMs", openMs, "attempt", attempt));
  }

  @Override
  public void reportFailedAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, long elapsedMs, int attempt,
                             AdEvent.FailedAdCause cause, String message, long openMs) {
    // result nests the request id and the chosen line item as in failedLoadAd; a null message is
    // kept as JSON null.
    queue(event("failedAd", "slotName", slotName, "result", result, "slotType", slotType, "elapsedMs", elapsedMs,
        "attempt", attempt, "cause", cause, "message", message, "openMs", openMs));
  }

  @Override
  public void reportFailedAdDetails(String impressionId, Double revenue, String networkRequestId, String networkType, String adGroupId,
                                    long elapsedMs) {
    // The details events name the impression by id instead of a LineItem, so they write no
    // lineItemId or slotName.
    queue(event("failedAdDetails", "impressionId", impressionId, "revenue", revenue, "networkRequestId", networkRequestId,
        "networkType", networkType, "adGroupId", adGroupId, "elapsedMs", elapsedMs));
  }

  @Override
  public void reportImpression(LineItem lineItem, String networkType, long loadToShowMs) {
    queue(event("impression", "lineItem", lineItem, "networkType", networkType, "loadToShowMs", loadToShowMs));
  }

  @Override
  public void reportImpressionSurfaced(LineItem lineItem, String networkType, String surfaceName, long loadToShowMs) {
    queue(event("impressionSurfaced", "lineItem", lineItem, "networkType", networkType, "surfaceName", surfaceName,
        "loadToShowMs", loadToShowMs));
  }

  @Override
  public void reportImpressionDetails(String impressionId, Double revenue, String networkRequestId, String networkType, String adGroupId,
                                      long loadToShowMs) {
    queue(event("impressionDetails", "impressionId", impressionId, "revenue", revenue, "networkRequestId", networkRequestId,
        "networkType", networkType, "adGroupId", adGroupId, "loadToShowMs", loadToShowMs));
  }

  @Override
  public void reportImpressionIlrd(String impressionId, String adUnitFormat, CreativeAdapter creativeAdapter) {
    // Reads the adapter's network name, revenue and precision at call time, so the event holds
    // their values from that moment. A null adapter throws here, before anything is queued.
    queue(event("impressionIlrd", "impressionId", impressionId, "adUnitFormat", adUnitFormat,
        "networkName", creativeAdapter.getNetworkName(), "revenue", creativeAdapter.getRevenue(),
        "precision", creativeAdapter.getPrecision()));
  }

  @Override
  public void reportHiddenImpression(LineItem lineItem, long elapsedMs, String loadState) {
    queue(event("hiddenImpression", "lineItem", lineItem, "elapsedMs", elapsedMs, "loadState", loadState));
  }

  @Override
  public void reportDismissedAd(LineItem lineItem, long displayMs) {
    queue(event("dismissedAd", "lineItem", lineItem, "displayMs", displayMs));
  }

  @Override
  public void reportDiscardedAd(LineItem lineItem, long elapsedMs, AdEvent.DiscardCause cause) {
    // cause is an enum and goes in as text.
    queue(event("discardedAd", "lineItem", lineItem, "elapsedMs", elapsedMs, "cause", cause));
  }

  @Override
  public void reportSkippedAd(String slotName, LineItem.AdSlotType slotType) {
    queue(event("skippedAd", "slotName", slotName, "slotType", slotType));
  }

  @Override
  public void reportResumedAd(LineItem lineItem, AdEvent.DisplayState displayState, long hiddenMs, boolean fromBackground) {
    queue(event("resumedAd", "lineItem", lineItem, "displayState", displayState, "hiddenMs", hiddenMs, "fromBackground", fromBackground));
  }

  @Override
  public void reportBackgroundedAd(LineItem lineItem, AdEvent.DisplayState displayState, long backgroundMs, long sessionMs, long displayedMs) {
    // backgroundMs, sessionMs and displayedMs are written as given; nothing here checks them or
    // derives one from another.
    queue(event("backgroundedAd", "lineItem", lineItem, "displayState", displayState, "backgroundMs", backgroundMs,
        "sessionMs", sessionMs, "displayedMs", displayedMs));
  }

  @Override
  public void reportUnfulfilled(String slotName, String impressionId, String bitmask) {
    // bitmask is a String and is written as given, not parsed.
    queue(event("unfulfilled", "slotName", slotName, "impressionId", impressionId, "bitmask", bitmask));
  }

  @Override
  public void reportUnavailable(String slotName, String requestId, AdSlotResult result, AdEvent.FailedAdCause cause) {
    // A null result fails every instanceof test and is written as JSON null. Otherwise requestId
    // appears both at the top level and inside the nested result.
    queue(event("unavailable", "slotName", slotName, "requestId", requestId, "result", result, "cause", cause));
  }

  @Override
  public void reportMemoryStats(String slotName, String creativeType, AdEvent.MemoryState memoryState, Long usedPss, Long availablePss,
                                long thresholdMb, Long thresholdPss, Long totalMemory, String message) {
    // The four boxed Longs are written as JSON null when null, so the event always has all nine
    // keys.
    queue(event("memoryStats", "slotName", slotName, "creativeType", creativeType, "memoryState", memoryState, "usedPss", usedPss,
        "availablePss", availablePss, "thresholdMb", thresholdMb, "thresholdPss", thresholdPss, "totalMemory", totalMemory,
        "message", message));
  }

  @Override
  public void reportClick(LineItem lineItem, String redirectUrl) {
    queue(event("click", "lineItem", lineItem, "redirectUrl", redirectUrl));
  }

  @Override
  public void reportClickDetails(LineItem lineItem, String networkRequestId, String networkType, String adGroupId) {
    queue(event("clickDetails", "lineItem", lineItem, "networkRequestId", networkRequestId, "networkType", networkType,
        "adGroupId", adGroupId));
  }

  @Override
  public void reportBannerExpandDetails(LineItem lineItem, String networkRequestId, String networkType, String adGroupId) {
    // The expand and collapse details write the same six keys as clickDetails, under their own
    // event names.
    queue(event("bannerExpandDetails", "lineItem", lineItem, "networkRequestId", networkRequestId, "networkType", networkType,
        "adGroupId", adGroupId));
  }

  @Override
  public void reportBannerCollapseDetails(LineItem lineItem, String networkRequestId, String networkType, String adGroupId) {
    queue(event("bannerCollapseDetails", "lineItem", lineItem, "networkRequestId", networkRequestId, "networkType", networkType,
        "adGroupId", adGroupId));
  }

  @Override
  public void reportEnableRotation(String slotName, int visibleCount, long elapsedMs) {
    queue(event("enableRotation", "slotName", slotName, "visibleCount", visibleCount, "elapsedMs", elapsedMs));
  }

  @Override
  public void reportDisableRotation(String slotName, String requestId, AdSlotResult result, int renderCount, long elapsedMs) {
    // result is nested as in failedLoadAd; renderCount and elapsedMs are written as numbers.
    queue(event("disableRotation", "slotName", slotName, "requestId", requestId, "result", result, "renderCount", renderCount,
        "elapsedMs", elapsedMs));
  }

  @Override
  public void reportStoppedRotation(String slotName, String requestId, AdSlotResult result, String cause, int renderCount, long elapsedMs) {
    // Unlike the other causes, this cause is a free String and is written as given.
    queue(event("stoppedRotation", "slotName", slotName, "requestId", requestId, "result", result, "cause", cause,
        "renderCount", renderCount, "elapsedMs", elapsedMs));
  }

  @Override
  public void reportClientAuction(String name, String requestId, int controllers, int loaded, String previousRequestId) {
    // controllers and loaded are counts; a null previousRequestId is written as JSON null.
    queue(event("clientAuction", "name", name, "requestId", requestId, "controllers", controllers, "loaded", loaded,
        "previousRequestId", previousRequestId));
  }

  @Override
  public void reportClientAuctionResult(String winnerSlotName, String requestId, String runnerUpSlotName, String reason, int loadedCount,
                                        Double runnerUpRevenue) {
    // A null runnerUpSlotName or runnerUpRevenue is written as JSON null; a NaN revenue, the last
    // pair, is rejected by put and left out.
    queue(event("clientAuctionResult", "winnerSlotName", winnerSlotName, "requestId", requestId, "runnerUpSlotName", runnerUpSlotName,
        "reason", reason, "loadedCount", loadedCount, "runnerUpRevenue", runnerUpRevenue));
  }

  @Override
  public void reportActivityStarted(LineItem lineItem) {
    // Apart from activityCancelDialog, the activity events carry only the line item's three
    // fields.
    queue(event("activityStarted", "lineItem", lineItem));
  }

  @Override
  public void reportActivityClientComplete(LineItem lineItem) {
    queue(event("activityClientComplete", "lineItem", lineItem));
  }

  @Override
  public void reportActivityCancelDialog(LineItem lineItem, long secondsInAd, boolean userEnded) {
    // secondsInAd is in seconds, not milliseconds, and goes in unchanged.
    queue(event("activityCancelDialog", "lineItem", lineItem, "secondsInAd", secondsInAd, "userEnded", userEnded));
  }

  @Override
  public void reportActivityRewardValidationStarted(String slotName, String impressionId) {
    // The validation events name the slot and impression directly, with no LineItem.
    queue(event("activityRewardValidationStarted", "slotName", slotName, "impressionId", impressionId));
  }

  @Override
  public void reportActivityRewardValidationSuccess(String slotName, String impressionId) {
    queue(event("activityRewardValidationSuccess", "slotName", slotName, "impressionId", impressionId));
  }

  @Override
  public void reportActivityRewardValidationFailed(String slotName, String impressionId) {
    queue(event("activityRewardValidationFailed", "slotName", slotName, "impressionId", impressionId));
  }

  @Override
  public void reportPrompted(LineItem lineItem, String surfaceName) {
    // The prompt and surface events write the line item's three fields plus surfaceName: four keys
    // each.
    queue(event("prompted", "lineItem", lineItem, "surfaceName", surfaceName));
  }

  @Override
  public void reportPromptAccept(LineItem lineItem, String surfaceName) {
    queue(event("promptAccept", "lineItem", lineItem, "surfaceName", surfaceName));
  }

  @Override
  public void reportSurfaced(LineItem lineItem, String surfaceName) {
    queue(event("surfaced", "lineItem", lineItem, "surfaceName", surfaceName));
  }

  @Override
  public void reportSurfaceClick(LineItem lineItem, String surfaceName) {
    queue(event("surfaceClick", "lineItem", lineItem, "surfaceName", surfaceName));
  }

  /**
   * Builds an event from alternating parameter names and values.
   */
  private static AdEvent event(String name, Object... namesAndValues) {
    // A fresh object per event, so no two events share argument state.
    JSONObject args = new JSONObject();
    try {
      // Steps by two: namesAndValues[i] is a name and [i + 1] its value. The array must therefore
      // have an even length; an odd one reads past the end and throws
      // ArrayIndexOutOfBoundsException, which the catch does not take.
      for (int i = 0; i < namesAndValues.length; i += 2) {
        // Names must be Strings; anything else fails the cast.
        String key = (String) namesAndValues[i];
        Object value = namesAndValues[i + 1];
        // A LineItem is spread into args itself, not under its name, so its key never appears. A
        // LineItem pair placed after a pair with one of its three keys replaces that value, and a
        // later pair with such a key replaces the LineItem's.
        if (value instanceof LineItem) {
          putLineItem(args, (LineItem) value);
        } else if (value instanceof AdSlotResult) {
          // The nested result gets requestId first; with a null ad it holds only requestId.
          JSONObject result = new JSONObject();
          result.put("requestId", ((AdSlotResult) value).requestId);
          if (((AdSlotResult) value).ad != null) {
            putLineItem(result, ((AdSlotResult) value).ad);
          }
          args.put(key, result);
        } else if (value instanceof Map) {
          // Map and List go through the JSONObject and JSONArray constructors, so the caller's
          // collection is read now, at report time.
          args.put(key, new JSONObject((Map<?, ?>) value));
        } else if (value instanceof List) {
          args.put(key, new JSONArray((List<?>) value));
        } else if (value instanceof Enum) {
          // Enums go in as toString, which is the constant name unless the enum overrides it.
          args.put(key, value.toString());
        } else {
          // In org.json, put with a null value removes the key, so JSONObject.NULL is written
          // instead to keep every named argument present. Example: a null errorMessage gives
          // "errorMessage": null.
          args.put(key, value == null ? JSONObject.NULL : value);
        }
      }
    } catch (JSONException e) {
      // The try encloses the whole loop, so the first put that throws, such as one given a NaN or
      // infinite Double, ends the writing. The event keeps the pairs before it and loses the rest.
      AdLog.e(LOG_TAG, "Cannot write the arguments of " + name, e);
    }
    // The event is built and queued even when writing stopped partway.
    return new AdEvent(name, args);
  }

  private static void putLineItem(JSONObject json, LineItem lineItem) throws JSONException {
    // A null line item never reaches here: the instanceof test fails on null, and the AdSlotResult
    // path checks ad first.
    json.put("lineItemId", lineItem.getLineItemId());
    json.put("impressionId", lineItem.getImpressionId());
    json.put("slotName", lineItem.getAdSlotName());
  }

  /**
   * Queues the event and sends the queue when no batch is in flight.
   */
  private void queue(AdEvent event) {
    // Appends first, then tries to send, so an event reported while a batch is in flight waits in
    // the queue for that batch's answer.
    mQueuedEvents.add(event);
    sendQueuedEvents();
  }

  private void sendQueuedEvents() {
    // Returns at once while a batch is out, which keeps at most one reportEvents call pending, or
    // when nothing is queued, so no empty batch is ever sent.
    if (mBatchInFlight || mQueuedEvents.isEmpty()) {
      return;
    }
    // The batch is a copy, so clearing and refilling the queue while it is in flight leaves the
    // list handed to reportEvents untouched. Example: 3 queued events become a batch of 3, and the
    // queue drops to 0.
    final List<AdEvent> batch = new ArrayList<>(mQueuedEvents);
    mQueuedEvents.clear();
    // Set before reportEvents is called, so a listener that answers synchronously clears it
    // correctly; set after the call, such an answer would leave it true and stop all sending.
    mBatchInFlight = true;
    mRemoteService.reportEvents(batch, new ReportEventsListener() {
      @Override
      public void onReportedEvents(List<AdEvent> events) {
        // Cleared before sending again; otherwise the next sendQueuedEvents would return at once.
        mBatchInFlight = false;
        // Events queued while this batch was in flight go out now.
        sendQueuedEvents();
      }

      @Override
      public void onFailedToReportEvents(List<AdEvent> events, boolean shouldRetry, String errorMessage) {
        // Cleared even when the batch is dropped, so later reports can still send. Nothing is sent
        // from here, so kept or new events wait for the next queue call.
        mBatchInFlight = false;
        AdLog.w(LOG_TAG, "Failed to report " + events.size() + " events (retry: " + shouldRetry + "): " + errorMessage);
        // A batch kept for retry goes out in front of the next batch.
        if (shouldRetry) {
          // Uses the events the listener hands back, inserted at index 0 so they stay ahead of
          // events queued while they were in flight. Example: batch [a, b] fails with retry while
          // [c] waits; the queue becomes [a, b, c] and goes out whole on the next report.
          mQueuedEvents.addAll(0, events);
        }
      }
    });
  }
}
