/*
 * Runs the custom-content flow end to end under Robolectric. setUp starts a StandInAdEngine that
 * serves a fixed inventory, then starts MeldelixAdsManager against its URL; the manager must be
 * started before any controller is created. Each test loads a slot through a
 * CustomContentController whose delegate is a dynamic proxy, and the proxy records every
 * callback's arguments under the method's name. Tests then read those recorded arguments and the
 * engine's recorded events to check which line items became CustomContent, what a click opened and
 * which failures were reported.
 */
package com.meldelix.sdk.mobileads.customcontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.TestSupport;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Custom content reaches the game as CustomContent, and a click opens its URL. */
@RunWith(RobolectricTestRunner.class)
public class CustomContentControllerTest {
  /**
   * Slot names mapped to line items. "offers" holds items 1 and 2, both Prestitial. "mixed" puts
   * the Banner item 3 beside the Prestitial item 4, and the mixed test expects item 3 to be left
   * out.
   */
  private static final String INVENTORY = "{\"offers\": [" + item(1, "Prestitial") + ", " + item(2, "Prestitial") + "],"
      + " \"mixed\": [" + item(3, "Banner") + ", " + item(4, "Prestitial") + "]}";

  private StandInAdEngine mEngine;
  private Activity mActivity;
  /**
   * Holds the arguments of the last call to each delegate method, keyed by method name, so a
   * repeated callback overwrites the earlier one. The map is concurrent because the proxy writes
   * to it from whatever thread calls the delegate while the test polls it.
   */
  private final Map<String, Object[]> mHeard = new ConcurrentHashMap<>();

  private static String item(int id, String slotType) {
    return "{\"lineItemId\": " + id + ", \"creativeId\": " + id + "1, \"adSlotType\": \"" + slotType + "\", \"adCreativeType\": \"Image\","
        + " \"redirectURL\": \"https://example.com/" + id + "\", \"adContents\": [{\"contentClass\": \"CONTENT\","
        + " \"payload\": \"https://example.com/" + id + ".png\", \"width\": 320, \"height\": 480}]}";
  }

  @Before
  public void setUp() {
    mEngine = new StandInAdEngine(INVENTORY);
    String engineUrl = mEngine.start();
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    // The game-level delegate answers every call with null, because these tests check only the
    // custom content delegate.
    AdsDelegate adsDelegate = (AdsDelegate) Proxy.newProxyInstance(AdsDelegate.class.getClassLoader(),
        new Class<?>[] {AdsDelegate.class}, (proxy, method, args) -> null);
    MeldelixAdsManager.start(mActivity, "app", 1, "unity", engineUrl, new StandInAuthProvider(mActivity, "app", 1, "zid"),
        new ClientConfigOptions(), MediatorType.GAM, adsDelegate);
  }

  @After
  public void tearDown() {
    mEngine.stop();
  }

  @SuppressWarnings("unchecked")
  private List<CustomContent> load(String slotName) {
    // Polls until onLoadedCustomContent has been recorded and returns its first argument, the list
    // of contents. A load that fails instead never records that key, so the wait times out and the
    // test fails.
    MeldelixAdsManager.getInstance().createCustomContent(slotName, delegate()).loadCustomContent();
    TestSupport.waitFor(slotName + " loaded", () -> mHeard.containsKey("onLoadedCustomContent"));
    return (List<CustomContent>) mHeard.get("onLoadedCustomContent")[0];
  }

  private CustomContentDelegate delegate() {
    // Stores each call's arguments under its method name, which lets a test both wait for a
    // callback and compare what it was given.
    return (CustomContentDelegate) Proxy.newProxyInstance(CustomContentDelegate.class.getClassLoader(),
        new Class<?>[] {CustomContentDelegate.class}, (proxy, method, args) -> mHeard.put(method.getName(), args));
  }

  /**
   * Collects the args object of every engine event named loadLineItem, in the engine's order. An
   * event that has no args object adds null.
   */
  private List<JSONObject> loadLineItemEvents() {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject event : mEngine.getEvents()) {
      if ("loadLineItem".equals(event.optString("name"))) {
        found.add(event.optJSONObject("args"));
      }
    }
    return found;
  }

  @Test
  public void validLineItemsArriveAsCustomContentAndAClickOpensTheUrl() {
    List<CustomContent> contents = load("offers");
    assertEquals(2, contents.size());
    // The test expects the inventory's order, so the first content is line item 1.
    assertEquals(1, contents.get(0).getLineItemId());
    // Each line item's load is reported with the time since the load started.
    TestSupport.waitFor("two loadLineItem events", () -> loadLineItemEvents().size() == 2);
    for (JSONObject event : loadLineItemEvents()) {
      // The default of -1 makes a missing elapsedMs fail the check instead of passing as 0.
      assertTrue(event.optLong("elapsedMs", -1) >= 0 && event.optLong("elapsedMs") < 60000);
    }

    // Clicking item 2 must start an ACTION_VIEW intent for its redirect URL. onHandledClick must
    // then report the slot, the line item id as a long, and the URL.
    contents.get(1).trackAndHandleClick();
    Intent opened = Shadows.shadowOf(mActivity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://example.com/2", opened.getDataString());
    assertArrayEquals(new Object[] {"offers", 2L, "https://example.com/2"}, mHeard.get("onHandledClick"));
  }

  /** A line item of another slot type is left out; a URL no app can open is reported as failed. */
  @Test
  public void invalidLineItemIsLeftOutAndAnUnopenableUrlFails() {
    List<CustomContent> contents = load("mixed");
    assertEquals(1, contents.size());
    assertEquals(4, contents.get(0).getLineItemId());

    // With activity checking on, Robolectric throws when no activity resolves a started intent.
    // Opening the URL therefore fails, and onFailedHandleClick is expected in place of
    // onHandledClick.
    Shadows.shadowOf(mActivity.getApplication()).checkActivities(true);
    contents.get(0).trackAndHandleClick();
    assertArrayEquals(new Object[] {"mixed", 4L, "https://example.com/4", "Error opening URL"}, mHeard.get("onFailedHandleClick"));
  }

  /** A result with no line items and no unfulfilled mask fails the load. */
  @Test
  public void resultWithoutLineItemsOrMaskFails() throws Exception {
    // Skips the engine: a fresh request id is taken from the controller, and a hand-built result
    // with an empty lineItems array is passed straight to onSelectAdsComplete. The assertion
    // follows without any wait, so the failure is expected to be reported within that call.
    CustomContentController controller = MeldelixAdsManager.getInstance().createCustomContent("none", delegate());
    String requestId = controller.getAndUpdateRequestId();
    controller.onSelectAdsComplete(requestId, List.of(AdSlotResult.fromJSON(new JSONObject("{\"lineItems\": []}"), "none", requestId)));
    assertArrayEquals(new Object[] {"none", "invalidSelectAdsResult"}, mHeard.get("onFailedLoadCustomContent"));
  }
}
