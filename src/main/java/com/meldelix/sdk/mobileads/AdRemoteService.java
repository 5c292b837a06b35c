/*
 * start takes the context, delegate and client options, while pause, resume and destroy take none.
 * selectAds, completeActivity and reportEvents each answer through the listener they are given.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;

/**
 * The ad engine calls: ad selection, event reporting and reward validation, plus the global
 * context parameters sent with every call.
 */
public interface AdRemoteService {
  /**
   * DefaultAdReportService sends its event batches back through reportEvents on this interface.
   */
  void setReportService(AdReportService reportService);

  void setAdsDelegate(AdsDelegate delegate);

  void setAdEngineUrlOverride(String urlOverride);

  void start(Context context, AdsDelegate delegate, ClientConfigOptions options);

  void pause();

  void resume();

  void destroy();

  void selectAds(List<String> slotNames, String requestId, AdTargetingParameters targetingParamOverrides,
                 int maxLineItems, SelectAdsListener listener);

  void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener);

  void reportEvents(List<AdEvent> events, ReportEventsListener listener);

  /**
   * Values are AdTargetingValue, the type AdTargetingParameters holds, so each is a string or a
   * number.
   */
  void addGlobalContextParameter(String key, AdTargetingValue value);

  void removeGlobalContextParameter(String key);

  void removeAllGlobalContextParameters();
}
