/*
 * Callback for a report of ad events. Each outcome carries the events it concerns, so the caller
 * can keep or drop them depending on whether a retry is allowed.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * Receives the outcome of AdRemoteService.reportEvents.
 */
public interface ReportEventsListener {
  void onReportedEvents(List<AdEvent> events);

  /**
   * @param shouldRetry true when the events did not reach the ad engine and may be sent again.
   */
  void onFailedToReportEvents(List<AdEvent> events, boolean shouldRetry, String errorMessage);
}
