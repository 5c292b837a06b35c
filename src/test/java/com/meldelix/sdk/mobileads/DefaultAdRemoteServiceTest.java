/*
 * Exercises DefaultAdRemoteService against a local StandInAdEngine whose inventory has two slots,
 * covering ad selection, an unknown slot, reward validation with its retry limits, and selection
 * when nothing answers at the URL. startService wires the service to a reflective AdReportService
 * proxy that logs every report call as "name [args]" into mReports, and count tallies that log by
 * method name. selectAds and completeActivity wait until their listener fills a list, so each test
 * reads a plain return value. The engine is started inside each test and stopped in tearDown.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultAdRemoteServiceTest {
  /**
   * slotA holds incentivized line item 1, rewarding 10 coins under commerce id gold, followed by
   * plain line item 2; slotB holds only line item 3, so the expected reward text "reward gold
   * coins 10" comes from item 1.
   */
  private final StandInAdEngine mEngine = new StandInAdEngine("{'slotA': ["
      + "{'lineItemId': 1, 'adSlotType': 'Rewarded', 'adCreativeType': 'Video', 'incentivized': true,"
      + " 'incentivizedReward': {'commerceId': 'gold', 'currencyId': 'coins', 'amount': 10}},"
      + "{'lineItemId': 2, 'adSlotType': 'Rewarded', 'adCreativeType': 'Image'}],"
      + " 'slotB': [{'lineItemId': 3, 'adSlotType': 'Banner', 'adCreativeType': 'Image'}]}");
  /** Each report call the remote service makes: method name and arguments. */
  private final List<String> mReports = Collections.synchronizedList(new ArrayList<>());

  @After
  public void tearDown() {
    // Runs after every test, including the one that already stopped the engine to leave its URL
    // unanswered.
    mEngine.stop();
  }

  @Test
  public void selectAdsGivesEachSlotItsLineItems() {
    DefaultAdRemoteService service = startService(mEngine.start(), new AdConfiguration());

    List<AdSlotResult> results = selectAds(service, "slotA", "slotB");

    assertEquals(2, results.size());
    // Results come back in the order the slot names were asked for, and each slot's line items
    // keep their inventory order.
    assertLineItems(results.get(0), "slotA", 1L, 2L);
    assertLineItems(results.get(1), "slotB", 3L);
    // Two line items served to the same slot still get different impression ids.
    assertNotEquals(results.get(0).ads.get(0).getImpressionId(), results.get(0).ads.get(1).getImpressionId());
    // One selection covering two slots produces a single completion report, not one per slot.
    assertEquals(1, count("reportSelectAdsCompleted"));
  }

  @Test
  public void missingSlotComesBackUnfulfilled() throws Exception {
    DefaultAdRemoteService service = startService(mEngine.start(), new AdConfiguration());

    // slotZ is not in the inventory, yet it still gets a result: no ads and a server bitmask of
    // "1", where filled slots have a null bitmask.
    AdSlotResult missing = selectAds(service, "slotZ").get(0);
    assertTrue(missing.ads.isEmpty());
    assertEquals("1", missing.serverUnfulfilledBitmask);
  }

  @Test
  public void completeActivityRewardsServedImpressionAndRetriesOnlyOutsideNoRetryCodes() throws Exception {
    DefaultAdRemoteService service = startService(mEngine.start(), new AdConfiguration());
    // The first ad of slotA is incentivized line item 1, so its credit carries an impression id
    // the engine actually served.
    LineItem served = selectAds(service, "slotA").get(0).ads.get(0);

    assertEquals(Collections.singletonList("reward gold coins 10"), completeActivity(service, served.getIncentivizedCredit()));

    // Claimed already: code 40964, in the no-retry range, fails after one attempt.
    mReports.clear();
    assertEquals(Collections.singletonList("40964"), completeActivity(service, served.getIncentivizedCredit()));
    assertEquals(1, count("reportActivityRewardValidationStarted"));

    // Unknown impression: code 404 is retried the default 3 times (after 2 s, 4 s and 8 s), then fails.
    mReports.clear();
    LineItem unknown = LineItem.fromJSON(new JSONObject("{'lineItemId': 9, 'impressionId': 'unknown'}"), "slotA", "r");
    assertEquals(Collections.singletonList("404"), completeActivity(service, unknown.getIncentivizedCredit()));
    // Four attempts are the first one plus the 3 retries, and each attempt logs one started and
    // one failed report.
    assertEquals(4, count("reportActivityRewardValidationStarted"));
    assertEquals(4, count("reportActivityRewardValidationFailed"));
  }

  @Test
  public void selectAdsWithNoServerListeningCallsListenerWithoutResultsAndReportsFailure() {
    // The URL is taken and the engine stopped straight away, so the request fails at the HTTP
    // level.
    String url = mEngine.start();
    mEngine.stop();
    DefaultAdRemoteService service = startService(url, new AdConfiguration());

    // The listener is still called, with an empty list instead of one result per slot.
    assertTrue(selectAds(service, "slotA").isEmpty());
    assertEquals(1, count("reportSelectAdsFailed"));
    assertTrue(mReports.toString().contains("Http"));
  }

  private DefaultAdRemoteService startService(String url, AdConfiguration configuration) {
    Context context = RuntimeEnvironment.getApplication();
    DefaultAdRemoteService service = new DefaultAdRemoteService(new StandInAuthProvider(context, "app", 1, "zid"),
        configuration, 7, new AdTargetingParameters(), url, "2022.3");
    // Installed before start, so even reports made during start reach the proxy; every call is
    // logged and answered with null.
    service.setReportService((AdReportService) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AdReportService.class}, (proxy, method, args) -> {
          mReports.add(method.getName() + " " + Arrays.toString(args));
          return null;
        }));
    service.start(context, null, null);
    return service;
  }

  private static List<AdSlotResult> selectAds(DefaultAdRemoteService service, String... slotNames) {
    List<List<AdSlotResult>> answers = new ArrayList<>();
    // All selections use request id "req-1", which assertLineItems then expects on every line
    // item.
    service.selectAds(Arrays.asList(slotNames), "req-1", null, 5, (requestId, results) -> answers.add(results));
    TestSupport.waitFor("selectAds", () -> !answers.isEmpty());
    // Only the first answer is returned, since the listener is expected to be called once.
    return answers.get(0);
  }

  /**
   * Submits the credit as IncentivizedCreditQueue does at its last submission (notification count at the default credit
   * retry limit, 3, so a failure is final), and lets the retry delays pass.
   */
  private static List<String> completeActivity(DefaultAdRemoteService service, IncentivizedCredit credit) {
    credit.setExpValidationReqInProgress(true);
    credit.setNotificationCount(3);
    List<String> outcome = new ArrayList<>();
    service.completeActivity(RuntimeEnvironment.getApplication(), credit, new CompleteActivityListener() {
      @Override
      public void onCompleteActivitySuccess(IncentivizedReward reward) {
        outcome.add("reward " + reward.getCommerceId() + " " + reward.getCurrencyId() + " " + reward.getAmount());
      }

      @Override
      public void onCompleteActivityFailure(String code, String description) {
        outcome.add(code);
      }
    });
    // Time is advanced while waiting, so the 404 case can run through its 2, 4 and 8 s retry
    // delays (14 s in all).
    TestSupport.waitForAsTimePasses("completeActivity", () -> !outcome.isEmpty());
    return outcome;
  }

  private static void assertLineItems(AdSlotResult result, String slotName, Long... lineItemIds) {
    List<Long> ids = new ArrayList<>();
    for (LineItem lineItem : result.ads) {
      ids.add(lineItem.getLineItemId());
      assertEquals(slotName, lineItem.getAdSlotName());
      assertEquals("req-1", lineItem.getRequestId());
    }
    assertEquals(Arrays.asList(lineItemIds), ids);
    // The last ad must equal lastAd, which needs at least one ad, so this helper is only for
    // filled slots.
    assertEquals(result.ads.get(result.ads.size() - 1), result.lastAd);
    assertNull(result.serverUnfulfilledBitmask);
  }

  private int count(String reportMethod) {
    int count = 0;
    // Iterates over a copy, and matches the name plus a space so a report whose name merely begins
    // with another's is not counted.
    for (String report : new ArrayList<>(mReports)) {
      count += report.startsWith(reportMethod + " ") ? 1 : 0;
    }
    return count;
  }
}
