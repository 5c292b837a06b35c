/*
 * Exercises ParallelInterstitialController over five Image slots that differ only in cpm and
 * priority. setUp starts the manager with a proxy AdsDelegate that ignores every call, and create
 * wraps the named slots in one controller whose proxy delegate logs each callback with its first
 * argument. loadAll fires onPageFinished on every child's web view, and showAndClose builds the ad
 * activity from the started intent and destroys it, so the next show picks among the ads still
 * loaded. Revenue order is a, c, b by cpm; p5 and p1 tie on cpm and differ only in priority.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Parallel interstitials load together and show the best loaded one. */
@RunWith(RobolectricTestRunner.class)
public class ParallelInterstitialControllerTest {
  /**
   * a has cpm 1.0, b 3.0 and c 2.0, all priority 0. p5 and p1 both have cpm 2.0, with priority 5
   * and 1.
   */
  private static final String INVENTORY = "{\"a\": [" + item(1, 1.0, 0) + "], \"b\": [" + item(2, 3.0, 0) + "], \"c\": ["
      + item(3, 2.0, 0) + "], \"p5\": [" + item(4, 2.0, 5) + "], \"p1\": [" + item(5, 2.0, 1) + "]}";

  private StandInAdEngine mEngine;
  private Activity mActivity;
  private ParallelInterstitialController mPal;
  private final List<String> mHeard = new CopyOnWriteArrayList<>();

  private static String item(int id, double cpm, int priority) {
    // creativeId is the id with 1 appended as text, so id 3 gives 31.
    return "{\"lineItemId\": " + id + ", \"creativeId\": " + id + "1, \"adSlotType\": \"Interstitial\", \"adCreativeType\": \"Image\","
        + " \"cpm\": " + cpm + ", \"priority\": " + priority + ", \"adContents\": [{\"contentClass\": \"CONTENT\","
        + " \"payload\": \"https://example.com/" + id + ".png\", \"width\": 320, \"height\": 480}]}";
  }

  @Before
  public void setUp() {
    // A static switch, set before start so that no test here runs memory threshold checks.
    MeldelixAdsManager.memoryFeatureEnabled = false;
    mEngine = new StandInAdEngine(INVENTORY);
    String engineUrl = mEngine.start();
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    // Every AdsDelegate call returns null and does nothing.
    AdsDelegate adsDelegate = (AdsDelegate) Proxy.newProxyInstance(AdsDelegate.class.getClassLoader(),
        new Class<?>[] {AdsDelegate.class}, (proxy, method, args) -> null);
    MeldelixAdsManager.start(mActivity, "app", 1, "unity", engineUrl, new StandInAuthProvider(mActivity, "app", 1, "zid"),
        new ClientConfigOptions(), MediatorType.GAM, adsDelegate);
  }

  @After
  public void tearDown() {
    mEngine.stop();
  }

  private void create(String... slotNames) {
    mPal = (ParallelInterstitialController) MeldelixAdsManager.getInstance().createParallelInterstitials(Arrays.asList(slotNames));
    mPal.setDelegate((InterstitialAdDelegate) Proxy.newProxyInstance(InterstitialAdDelegate.class.getClassLoader(),
        new Class<?>[] {InterstitialAdDelegate.class}, (proxy, method, args) -> {
          // args[0] is the slot name for each callback used here, so entries read like onLoadedAd
          // b.
          mHeard.add(method.getName() + " " + args[0]);
          // getVolumeForAd returns float. A Java proxy that returns null for a primitive return
          // type throws NullPointerException, so 1f is returned instead.
          return method.getReturnType() == float.class ? 1f : null;
        }));
  }

  /** Plays the web engine: each slot's creative page finishes loading. */
  private void loadAll() {
    for (InterstitialController controller : mPal.getInterstitialControllers()) {
      // Each child builds its adapter asynchronously after the shared response arrives, so the
      // test waits for it before touching the content.
      TestSupport.waitFor(controller.getAdSlotName() + " loading", () -> controller.mCreativeAdapter != null);
      WebView view = (WebView) controller.mCreativeAdapter.getContent();
      Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
    }
    // Done when the number of onLoadedAd entries equals the number of child controllers.
    TestSupport.waitFor("all loaded", () -> mHeard.stream().filter(h -> h.startsWith("onLoadedAd")).count()
        == mPal.getInterstitialControllers().size());
  }

  /** Shows the best loaded ad in the ad activity the SDK starts, then closes that activity. */
  private void showAndClose(String expectedSlot) {
    mPal.show();
    Intent intent = Shadows.shadowOf(mActivity).getNextStartedActivity();
    ActivityController<InterstitialActivity> adActivity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
    // The first argument of onDisplayedAd names which child was chosen.
    TestSupport.waitFor(expectedSlot + " displayed", () -> mHeard.contains("onDisplayedAd " + expectedSlot));
    adActivity.pause().stop().destroy();
  }

  @Test
  public void precacheLoadsAllSlotsInOneRequestAndShowsTheHighestRevenueFirst() throws Exception {
    create("a", "b", "c");
    mPal.precache();
    loadAll();
    assertEquals(1, mEngine.getSelectAdsRequests().size());
    // All three slots are asked for in one selectAds request, not one request per slot.
    assertEquals(3, mEngine.getSelectAdsRequests().get(0).getJSONObject("params").getJSONArray("slotNames").length());

    // b wins with cpm 3.0. Once it is shown and closed, c at 2.0 beats a at 1.0.
    showAndClose("b");
    showAndClose("c");
  }

  @Test
  public void showNeedsALoadedAdPrecacheSkipsSlotsBeingAttemptedAndEqualRevenueGoesToTheLowerPriority() {
    create("p5", "p1");
    mPal.show();
    // With nothing loaded, show fails at once. The failure is reported under the combined name
    // p1:p5, not a single slot.
    assertEquals("onFailedToDisplayAd p1:p5", mHeard.get(0));

    mPal.precache();
    // The second precache comes while the first is still in progress, and only one selectAds
    // request goes out.
    mPal.precache();
    loadAll();
    assertEquals(1, mEngine.getSelectAdsRequests().size());
    // p5 and p1 tie at cpm 2.0. p1, with the lower priority number, is shown.
    showAndClose("p1");
  }
}
