/*
 * Checks DefaultAdReportService in two settings. End to end, reports go through a real
 * DefaultAdRemoteService to a StandInAdEngine and arrive as named JSON events in the order they
 * were made. In isolation, an AdRemoteService proxy captures each reportEvents batch together with
 * its ReportEventsListener, so the test answers batches by hand and sees how failures and an
 * in-flight batch shape the next one. A last test checks the hex arithmetic of
 * AdEvent.UnfulfilledBitmask, and slots names a batch by the slotName of each event.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultAdReportServiceTest {

  @Test
  public void reportCallsArriveAtTheAdEngineWithTheirArguments() throws Exception {
    StandInAdEngine engine = new StandInAdEngine("{'slotA': [{'lineItemId': 1, 'adSlotType': 'Interstitial', 'adCreativeType': 'Image'}]}");
    Context context = RuntimeEnvironment.getApplication();
    DefaultAdRemoteService remote = new DefaultAdRemoteService(new StandInAuthProvider(context, "app", 1, "zid"),
        new AdConfiguration(), 7, new AdTargetingParameters(), engine.start(), "2022.3");
    DefaultAdReportService report = new DefaultAdReportService(remote);
    // The wiring runs both ways: the report service sends through remote, and remote's own reports
    // (session start, selection completed) come back through report.
    remote.setReportService(report);
    try {
      remote.start(context, null, null);
      List<List<AdSlotResult>> answers = new ArrayList<>();
      remote.selectAds(Collections.singletonList("slotA"), "req-1", null, 5, (requestId, results) -> answers.add(results));
      TestSupport.waitFor("selectAds", () -> !answers.isEmpty());
      LineItem lineItem = answers.get(0).get(0).ads.get(0);
      // Of the numeric arguments, the engine's event shows 30 as openMs.
      report.reportDisplayedAd(lineItem, 20, 30, 1);
      report.reportSkippedAd("slotA", LineItem.AdSlotType.Interstitial);

      // Four events, in order: the session start from remote.start, the completed selection, then
      // the displayed ad and the skipped ad.
      TestSupport.waitFor("events", () -> engine.getEvents().size() == 4);
      List<JSONObject> events = engine.getEvents();
      assertEquals("mobileSessionStart", events.get(0).getString("name"));
      // The "2022.3" passed to the constructor arrives as the session's unityVersion.
      assertEquals("2022.3", events.get(0).getJSONObject("args").getString("unityVersion"));
      assertEquals("selectAdsCompleted", events.get(1).getString("name"));
      assertEquals("req-1", events.get(1).getJSONObject("args").getString("requestId"));
      JSONObject displayed = events.get(2).getJSONObject("args");
      assertEquals("displayedAd", events.get(2).getString("name"));
      assertEquals(1, displayed.getLong("lineItemId"));
      assertEquals(lineItem.getImpressionId(), displayed.getString("impressionId"));
      assertEquals("slotA", displayed.getString("slotName"));
      assertEquals(30, displayed.getLong("openMs"));
      assertEquals("skippedAd", events.get(3).getString("name"));
      assertEquals("Interstitial", events.get(3).getJSONObject("args").getString("slotType"));
    } finally {
      engine.stop();
    }
  }

  @Test
  public void failedBatchGoesOutWithTheNextOnlyWhenRetryIsAsked() {
    List<List<AdEvent>> batches = new ArrayList<>();
    List<ReportEventsListener> listeners = new ArrayList<>();
    AdRemoteService remote = (AdRemoteService) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AdRemoteService.class}, (proxy, method, args) -> {
          if (method.getName().equals("reportEvents")) {
            // Copied, so each recorded batch keeps the events it held when it was sent.
            batches.add(new ArrayList<>((List<AdEvent>) args[0]));
            listeners.add((ReportEventsListener) args[1]);
          }
          return null;
        });
    DefaultAdReportService report = new DefaultAdReportService(remote);

    report.reportSkippedAd("a", LineItem.AdSlotType.Interstitial);
    // A failure with retry requested keeps event a, so it goes out again together with b.
    listeners.get(0).onFailedToReportEvents(batches.get(0), true, "offline");
    report.reportSkippedAd("b", LineItem.AdSlotType.Interstitial);
    assertEquals(Arrays.asList("a", "b"), slots(batches.get(1)));

    // A failure without retry drops a and b, so the next batch holds c alone.
    listeners.get(1).onFailedToReportEvents(batches.get(1), false, "rejected");
    report.reportSkippedAd("c", LineItem.AdSlotType.Interstitial);
    assertEquals(Collections.singletonList("c"), slots(batches.get(2)));

    // One batch at a time: d waits until c's batch is reported.
    report.reportSkippedAd("d", LineItem.AdSlotType.Interstitial);
    assertEquals(3, batches.size());
    // Once c's batch is confirmed, the waiting d goes out right away as its own batch.
    listeners.get(2).onReportedEvents(batches.get(2));
    assertEquals(Collections.singletonList("d"), slots(batches.get(3)));
  }

  @Test
  public void unfulfilledBitmaskKeepsServerCausesAndAddsClientCauses() {
    // The server's bits stay as they are; cause 28 sets 0x10000000, and cause 29 adds 0x20000000,
    // which makes that hex digit 3.
    AdEvent.UnfulfilledBitmask mask = new AdEvent.UnfulfilledBitmask("8000000000000001");
    mask.addCauseCode(28);
    assertEquals("8000000010000001", mask.getBitmask());
    mask.addCauseCode(29);
    assertEquals("8000000030000001", mask.getBitmask());
  }

  private static List<String> slots(List<AdEvent> batch) {
    List<String> slots = new ArrayList<>();
    for (AdEvent event : batch) {
      slots.add(event.toJSON().optJSONObject("args").optString("slotName"));
    }
    return slots;
  }
}
