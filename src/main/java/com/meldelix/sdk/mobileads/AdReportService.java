/*
 * Each method names one step of the ad flow: session start, ad selection, load, show, click,
 * banner rotation, client auction or rewarded activity. Its parameters are the facts reported for
 * that step. Line items, slot results and the creative adapter arrive as objects. Network details,
 * revenue and ids arrive as strings and boxed numbers, which may be null. DefaultAdReportService
 * turns every call into one queued event.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.List;
import java.util.Map;

/**
 * Reports what the SDK does to the ad engine. Times are in milliseconds unless a name says
 * otherwise.
 */
public interface AdReportService {
  // session and mediation
  void reportMobileSessionStart(String unityVersion);

  /**
   * networks is a map of string maps; DefaultAdReportService writes it through the JSONObject map
   * constructor.
   */
  void reportNetworksInitialized(Map<String, Map<String, String>> networks, long durationMs, MediatorType mediatorType, boolean testMode);

  // selectAds
  void reportSelectAdsCompleted(List<String> slotNames, String requestId, long totalMs, long callMs, long authMs, long prepareMs, long dataMs);

  /**
   * Takes the same slots, request id and timings as reportSelectAdsCompleted except dataMs, plus
   * the failure cause and a message.
   */
  void reportSelectAdsFailed(List<String> slotNames, String requestId, long totalMs, long callMs, long authMs, long prepareMs,
                             AdEvent.FailedSelectAdsCause cause, String errorMessage);

  // load
  void reportLoadAd(String slotName, LineItem.AdSlotType slotType, String requestId, boolean precache);

  /**
   * creativesAttempted is a count rather than a time, here and in reportLoadedAd.
   */
  void reportLoadLineItem(LineItem lineItem, long elapsedMs, int creativesAttempted);

  void reportFailedLoadLineItem(LineItem lineItem, long elapsedMs, AdEvent.FailedLoadLineItemCause cause, String message);

  /**
   * The longer overload adds the slot name and request id; DefaultAdReportService sends both
   * overloads under the same event name.
   */
  void reportFailedLoadLineItem(String slotName, String requestId, LineItem lineItem, long elapsedMs,
                                AdEvent.FailedLoadLineItemCause cause, String message);

  /**
   * displayState and restartState are enums reported alongside the two flags and the timings.
   */
  void reportLoadedAd(LineItem lineItem, boolean precache, boolean cached, long loadMs, long creativeMs, int creativesAttempted,
                      AdEvent.DisplayState displayState, AdEvent.RestartState restartState);

  void reportLoadedAdDetails(LineItem lineItem, String requestId, String networkRequestId, String networkType, String adGroupId,
                             Double revenue);

  /**
   * reportFailedLoadAd and reportContinueLoadAd take the same arguments in the same order; the
   * continue form adds notYetReported at the end.
   */
  void reportFailedLoadAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, boolean precache, long elapsedMs,
                          AdEvent.FailedLoadAdCause cause, String message, int creativesAttempted,
                          AdEvent.DisplayState displayState, AdEvent.RestartState restartState);

  void reportContinueLoadAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, boolean precache, long elapsedMs,
                            AdEvent.FailedLoadAdCause cause, String message, int creativesAttempted,
                            AdEvent.DisplayState displayState, AdEvent.RestartState restartState, boolean notYetReported);

  /**
   * Takes both a line item and a separate slot name; loadState is a free string here, unlike the
   * enum states elsewhere.
   */
  void reportRestartLoadAd(LineItem lineItem, String slotName, LineItem.AdSlotType slotType, String loadState, long elapsedMs);

  // show
  void reportAttemptAd(String slotName, LineItem.AdSlotType slotType, String loadState, long loadMs, int attempt,
                       String impressionId, String networkType, String adGroupId);

  void reportShowLineItem(LineItem lineItem, long elapsedMs);

  void reportDisplayedAd(LineItem lineItem, long attemptMs, long openMs, int attempt);

  /**
   * openMs comes last here but second among the timings in reportDisplayedAd, so callers must mind
   * the order of the longs.
   */
  void reportFailedAd(String slotName, AdSlotResult result, LineItem.AdSlotType slotType, long elapsedMs, int attempt,
                      AdEvent.FailedAdCause cause, String message, long openMs);

  /**
   * The details methods take the impression id and network strings directly, and a boxed revenue
   * that may be null.
   */
  void reportFailedAdDetails(String impressionId, Double revenue, String networkRequestId, String networkType, String adGroupId,
                             long elapsedMs);

  void reportImpression(LineItem lineItem, String networkType, long loadToShowMs);

  void reportImpressionSurfaced(LineItem lineItem, String networkType, String surfaceName, long loadToShowMs);

  void reportImpressionDetails(String impressionId, Double revenue, String networkRequestId, String networkType, String adGroupId,
                               long loadToShowMs);

  /**
   * The only method that takes a creative adapter; DefaultAdReportService reads its network name,
   * revenue and precision at call time.
   */
  void reportImpressionIlrd(String impressionId, String adUnitFormat, CreativeAdapter creativeAdapter);

  void reportHiddenImpression(LineItem lineItem, long elapsedMs, String loadState);

  void reportDismissedAd(LineItem lineItem, long displayMs);

  void reportDiscardedAd(LineItem lineItem, long elapsedMs, AdEvent.DiscardCause cause);

  void reportSkippedAd(String slotName, LineItem.AdSlotType slotType);

  void reportResumedAd(LineItem lineItem, AdEvent.DisplayState displayState, long hiddenMs, boolean fromBackground);

  void reportBackgroundedAd(LineItem lineItem, AdEvent.DisplayState displayState, long backgroundMs, long sessionMs, long displayedMs);

  void reportUnfulfilled(String slotName, String impressionId, String bitmask);

  /**
   * Takes both a request id and an AdSlotResult, and the result carries a request id of its own.
   */
  void reportUnavailable(String slotName, String requestId, AdSlotResult result, AdEvent.FailedAdCause cause);

  /**
   * The memory figures other than thresholdMb are boxed Longs and may be null.
   */
  void reportMemoryStats(String slotName, String creativeType, AdEvent.MemoryState memoryState, Long usedPss, Long availablePss,
                         long thresholdMb, Long thresholdPss, Long totalMemory, String message);

  // clicks and banners
  void reportClick(LineItem lineItem, String redirectUrl);

  void reportClickDetails(LineItem lineItem, String networkRequestId, String networkType, String adGroupId);

  /**
   * The expand and collapse details take the same four arguments as reportClickDetails.
   */
  void reportBannerExpandDetails(LineItem lineItem, String networkRequestId, String networkType, String adGroupId);

  void reportBannerCollapseDetails(LineItem lineItem, String networkRequestId, String networkType, String adGroupId);

  void reportEnableRotation(String slotName, int visibleCount, long elapsedMs);

  void reportDisableRotation(String slotName, String requestId, AdSlotResult result, int renderCount, long elapsedMs);

  /**
   * Takes the same arguments as reportDisableRotation plus a free-text cause.
   */
  void reportStoppedRotation(String slotName, String requestId, AdSlotResult result, String cause, int renderCount, long elapsedMs);

  // parallel interstitials
  void reportClientAuction(String name, String requestId, int controllers, int loaded, String previousRequestId);

  /**
   * runnerUpRevenue is boxed and may be null.
   */
  void reportClientAuctionResult(String winnerSlotName, String requestId, String runnerUpSlotName, String reason, int loadedCount,
                                 Double runnerUpRevenue);

  // rewarded
  void reportActivityStarted(LineItem lineItem);

  void reportActivityClientComplete(LineItem lineItem);

  void reportActivityCancelDialog(LineItem lineItem, long secondsInAd, boolean userEnded);

  /**
   * The three reward-validation reports take the slot name and impression id rather than a line
   * item.
   */
  void reportActivityRewardValidationStarted(String slotName, String impressionId);

  void reportActivityRewardValidationSuccess(String slotName, String impressionId);

  void reportActivityRewardValidationFailed(String slotName, String impressionId);

  /**
   * The prompt and surface reports pair the line item with a surface name.
   */
  void reportPrompted(LineItem lineItem, String surfaceName);

  void reportPromptAccept(LineItem lineItem, String surfaceName);

  void reportSurfaced(LineItem lineItem, String surfaceName);

  void reportSurfaceClick(LineItem lineItem, String surfaceName);
}
