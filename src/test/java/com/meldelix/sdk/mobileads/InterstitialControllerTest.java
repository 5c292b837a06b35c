/*
 * Drives InterstitialController through MeldelixAdsManager under Robolectric, against a
 * StandInAdEngine serving the INVENTORY slots: precache, show, close delay, line item fallback,
 * client targeting, expiry, load and display timeouts, destroy during a show, and the memory
 * threshold. create attaches a delegate that logs callbacks into mHeard, and the assertions
 * compare that log in order. finishPage acts as the web engine and completes a creative's load.
 * openStartedActivity builds the InterstitialActivity from the intent a show started. engineHeard
 * searches the events the engine received. setUp gives each test a fresh engine, activity and
 * manager, and tearDown resets the manager's static memory settings.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.view.View;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {
  /**
   * Each slot lists its line items in fallback order. Line item 1 has a 1 s
   * interstitialCloseDelay, items 5, 8 and 9 are client-targeted on level "5", items 7 and 10 have
   * a 1 s precacheTTL, and item 3's payload is not a URL.
   */
  private static final String INVENTORY = "{"
      + "\"i12\": [" + item(1, "https://example.com/1.png", "\"interstitialCloseDelay\": 1") + ", "
      + item(2, "https://example.com/2.png", "") + "],"
      + "\"badFirst\": [" + item(3, "not a url", "") + ", " + item(4, "https://example.com/4.png", "") + "],"
      + "\"targeted\": [" + item(5, "https://example.com/5.png", "\"clientTargeting\": {\"level\": \"5\"}") + ", "
      + item(6, "https://example.com/6.png", "") + "],"
      + "\"onlyTargeted\": [" + item(8, "https://example.com/8.png", "\"clientTargeting\": {\"level\": \"5\"}") + "],"
      + "\"shortTargeted\": [" + item(9, "https://example.com/9.png", "\"clientTargeting\": {\"level\": \"5\"}") + ", "
      + item(10, "https://example.com/10.png", "\"precacheTTL\": 1") + "],"
      + "\"shortLived\": [" + item(7, "https://example.com/7.png", "\"precacheTTL\": 1") + "]}";

  private final List<String> mHeard = new CopyOnWriteArrayList<>();
  private StandInAdEngine mEngine;
  private String mEngineUrl;
  private Activity mActivity;
  private MeldelixAdsManager mManager;

  /**
   * Builds one Image interstitial line item with a single CONTENT payload; the extra fields and
   * their trailing comma go in only when extra is non-empty.
   */
  private static String item(int id, String payload, String extra) {
    return "{\"lineItemId\": " + id + ", \"adSlotType\": \"Interstitial\", \"adCreativeType\": \"Image\", "
        + (extra.isEmpty() ? "" : extra + ", ") + "\"adContents\": [{\"contentClass\": \"CONTENT\", \"payload\": \""
        + payload + "\"}]}";
  }

  @Before
  public void setUp() {
    mEngine = new StandInAdEngine(INVENTORY);
    mEngineUrl = mEngine.start();
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    startManager(new ClientConfigOptions());
  }

  /**
   * Tests may call this again to replace mManager with other client options, on the same activity
   * and engine.
   */
  private void startManager(ClientConfigOptions options) {
    mManager = MeldelixAdsManager.start(mActivity, "app", 1, "unity-1", mEngineUrl,
        new StandInAuthProvider(mActivity, "app", 1, "zid"), options, MediatorType.GAM, null);
  }

  @After
  public void tearDown() {
    // These are statics on MeldelixAdsManager and outlive the test, so a memory test would
    // otherwise leave its threshold on for the next one.
    MeldelixAdsManager.memoryFeatureEnabled = false;
    MeldelixAdsManager.setMemoryThresholdEnabled(false);
    MeldelixAdsManager.setMemoryThreshold(0);
    mEngine.stop();
  }

  private InterstitialController create(String slotName) {
    InterstitialController ad = (InterstitialController) mManager.createInterstitial(slotName);
    ad.setDelegate(new InterstitialAdDelegate() {
      @Override
      public float getVolumeForAd(String slot) {
        return 1.0f;
      }

      @Override
      public void onLoadedAd(String slot) {
        mHeard.add("loaded");
      }

      @Override
      public void onFailedToLoadAd(String slot) {
        mHeard.add("failedToLoad");
      }

      @Override
      public void onDisplayedAd(String slot, String surfaceName) {
        mHeard.add("displayed");
      }

      @Override
      public void onFailedToDisplayAd(String slot, boolean creativePlayed, String surfaceName) {
        mHeard.add("failedToDisplay");
      }

      @Override
      public void onDismissedAd(String slot, boolean rewardCreditGranted, String surfaceName) {
        mHeard.add("dismissed");
      }

      @Override
      public void onClickedAd(String slot, String surfaceName) {
      }

      @Override
      public void onSkippedAd(String slot) {
        mHeard.add("skipped");
      }

      @Override
      public void onFailedMemoryThreshold(String action, String slot, String surfaceName) {
        mHeard.add("memory " + action);
      }
    });
    return ad;
  }

  /** Plays the web engine: the page of the creative being loaded finishes. */
  private void finishPage(InterstitialController ad, long lineItemId) {
    // Waits until the controller holds an adapter for this very line item with its content built,
    // since the adapter appears only after the engine's selection answers.
    TestSupport.waitFor("line item " + lineItemId, () -> ad.mCreativeAdapter != null
        && ad.getAdResult().ad.getLineItemId() == lineItemId && ad.mCreativeAdapter.getContent() != null);
    WebView webView = (WebView) ad.mCreativeAdapter.getContent();
    // Robolectric's WebView loads no pages, so the client's onPageFinished is called directly to
    // complete the creative's load.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
  }

  private void precache(InterstitialController ad, long lineItemId) {
    ad.precache();
    finishPage(ad, lineItemId);
    // remove fails if "loaded" was never heard, and it clears the entry so later asserts on mHeard
    // see only what follows.
    assertTrue(mHeard.remove("loaded"));
  }

  private ActivityController<InterstitialActivity> openStartedActivity() {
    // getNextStartedActivity also consumes the recorded intent, which is why a later null means no
    // new screen was started.
    Intent intent = shadowOf(mActivity).getNextStartedActivity();
    assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
  }

  private static List<View> visibleCloseButtons(Activity screen) {
    ArrayList<View> found = new ArrayList<>();
    screen.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
    return found;
  }

  private boolean engineHeard(String eventName, String key, Object value) {
    for (JSONObject event : mEngine.getEvents()) {
      // Values are compared as strings, so a number such as lineItemId 1 matches the event's
      // field.
      if (eventName.equals(event.optString("name")) && String.valueOf(value).equals(event.optJSONObject("args").optString(key))) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void precacheShowAndCloseAfterTheCloseDelay() {
    InterstitialController ad = create("i12");
    precache(ad, 1);

    ad.show();
    ActivityController<InterstitialActivity> screen = openStartedActivity();
    assertEquals(Collections.singletonList("displayed"), mHeard);
    assertTrue(visibleCloseButtons(screen.get()).isEmpty());
    // Within line item 1's 1 s close delay, back is ignored and the screen stays.
    screen.get().onBackPressed();
    assertFalse(screen.get().isFinishing());

    // Running the main looper through the 1 s delay brings up the Close button.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    visibleCloseButtons(screen.get()).get(0).performClick();
    assertTrue(screen.get().isFinishing());
    screen.pause().stop().destroy();
    // dismissed is heard only by the time the screen has gone through pause, stop and destroy.
    assertEquals(List.of("displayed", "dismissed"), mHeard);
    TestSupport.waitFor("displayedAd at the engine", () -> engineHeard("displayedAd", "lineItemId", 1));
  }

  @Test
  public void lineItemRules() {
    // An image payload that is not a URL: the next line item loads.
    precache(create("badFirst"), 4);
    // Line item 3 is reported to the engine as failed with cause InvalidContent.
    TestSupport.waitFor("line item 3 failed", () -> engineHeard("failedLoadLineItem", "cause", "InvalidContent"));

    // A client-targeted line item waits for show and is used only when the local targeting matches.
    InterstitialController matching = create("targeted");
    matching.addTargetingParameter("level", new AdTargetingValue("5"));
    // The precache skips targeted item 5 and loads item 6, since item 5 waits for the show.
    precache(matching, 6);
    matching.show();
    // At show, level "5" matches, so item 5 loads and is displayed in place of the precached item
    // 6.
    finishPage(matching, 5);
    openStartedActivity();
    InterstitialController other = create("targeted");
    other.addTargetingParameter("level", new AdTargetingValue("4"));
    precache(other, 6);
    other.show();
    openStartedActivity();
    // With level "4", targeted item 5 is passed over and the precached item 6 is shown.
    assertEquals(6, other.getAdResult().ad.getLineItemId());
  }

  @Test
  public void slotOfOnlyClientTargetedLineItems() {
    // A match shown while the precache is retrying loads and shows the targeted line item.
    InterstitialController matching = create("onlyTargeted");
    matching.addTargetingParameter("level", new AdTargetingValue("5"));
    matching.precache();
    // A result exists once the engine has answered; the precache then keeps retrying, because its
    // only line item waits for a show.
    TestSupport.waitFor("the precache retrying", () -> matching.getAdResult() != null);
    matching.show();
    finishPage(matching, 8);
    ActivityController<InterstitialActivity> screen = openStartedActivity();
    visibleCloseButtons(screen.get()).get(0).performClick();
    screen.pause().stop().destroy();
    assertEquals(List.of("loaded", "displayed", "dismissed"), mHeard);
    mHeard.clear();

    // No match, shown after the precache failed: the show goes unfulfilled with cause 28.
    InterstitialController other = create("onlyTargeted");
    other.addTargetingParameter("level", new AdTargetingValue("4"));
    other.precache();
    // Time is advanced until the retries run out and the precache reports failedToLoad.
    TestSupport.waitForAsTimePasses("precache failed", () -> mHeard.contains("failedToLoad"));
    other.show();
    // The bitmask "10000000" is cause 28 alone, the same bit UnfulfilledBitmask sets for 28.
    TestSupport.waitFor("unfulfilled", () -> engineHeard("unfulfilled", "bitmask", "10000000"));
    assertTrue(mHeard.contains("failedToDisplay"));
  }

  @Test
  public void showRules() throws Exception {
    // Show with precachedOnly before any precache fails.
    create("i12").show(true);
    assertEquals(Collections.singletonList("failedToDisplay"), mHeard);
    mHeard.clear();

    // An expired precache is discarded and loaded again.
    InterstitialController shortLived = create("shortLived");
    precache(shortLived, 7);
    // More than item 7's 1 s precacheTTL passes before precache is called again, so the cached ad
    // is discarded and a second selection is made.
    Thread.sleep(2100);
    shortLived.precache();
    TestSupport.waitFor("discarded", () -> engineHeard("discardedAd", "cause", "PrecacheExpired"));
    TestSupport.waitFor("selectAds again", () -> mEngine.getSelectAdsRequests().size() == 2);

    // Frequency 0: the show is pretended, nothing is displayed.
    shortLived.getConfiguration().setDefaultInterstitialAdFrequency(0); // the manager's slots share it
    InterstitialController never = create("i12");
    precache(never, 1);
    mHeard.clear(); // a precache for a pretended show reports loaded at once, then once loaded
    never.show();
    // Only skipped is heard, and no screen is started.
    assertEquals(Collections.singletonList("skipped"), mHeard);
    assertNull(shadowOf(mActivity).getNextStartedActivity());
  }

  @Test
  public void precacheAfterTheLoadTimeoutLoadsAgain() {
    InterstitialController ad = create("i12");
    ad.precache();
    // No creative's page finishes: retries follow until the 30 s load timeout fails the load.
    TestSupport.waitForAsTimePasses("load timeout", () -> mHeard.contains("failedToLoad"));
    mHeard.clear();
    precache(ad, 1);
    // The second precache made a fresh selection instead of reusing the failed one.
    assertEquals(2, mEngine.getSelectAdsRequests().size());
  }

  @Test
  public void showFailedOnTheDisplayTimeoutShowsTheContinuedLoadNextTime() {
    InterstitialController ad = create("i12"); // continue-loading is on by default
    // A show with nothing precached starts the selection and load itself.
    ad.show();
    // The ad engine answers 5 s after the show, so the 30 s display timeout comes before the load timeout.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    TestSupport.waitFor("ad engine answered", () -> ad.getAdResult() != null);
    // 5 s plus 26 s makes 31 s after the show, past the 30 s display timeout.
    ShadowLooper.idleMainLooper(26, TimeUnit.SECONDS);
    // Both the load and the show fail, the load first.
    assertEquals(List.of("failedToLoad", "failedToDisplay"), mHeard);

    // The load went on (line item 1's 10 s provider timeout moved it to line item 2) and the next show displays it.
    finishPage(ad, 2);
    ad.show();
    openStartedActivity();
    // loaded comes from the load that went on after the failed show, and the second show displays
    // its result.
    assertEquals(List.of("failedToLoad", "failedToDisplay", "loaded", "displayed"), mHeard);
    TestSupport.waitFor("displayedAd at the engine", () -> engineHeard("displayedAd", "lineItemId", 2));
  }

  @Test
  public void destroyWhileWaitingCleansUpOnceTheShowFails() {
    ClientConfigOptions options = new ClientConfigOptions();
    // With continue-loading off, the failed show also ends the load.
    options.setContinueLoadingEnabled(false);
    startManager(options);
    InterstitialController ad = create("i12");
    ad.show();
    // The show is waiting on a loading dialog.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // Destroyed while the show waits: once the display timeout fails the show, the spinner goes and the ad is let go.
    ad.destroy();
    TestSupport.waitForAsTimePasses("display timeout", () -> mHeard.contains("failedToDisplay"));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    // After the failure, the controller holds no result.
    assertNull(ad.getAdResult());
  }

  @Test
  public void expiredPrecacheIsLoadedAgainOnTheMainLooper() throws Exception {
    ClientConfigOptions options = new ClientConfigOptions();
    // With retry of expired interstitials on, an expired precache is selected again without a new
    // precache call.
    options.setRetryExpiredInterstitialEnabled(true);
    startManager(options);
    InterstitialController ad = create("shortLived");
    precache(ad, 7);
    // The 1 s TTL is timed on the main looper: real time alone leaves the ad as it is.
    Thread.sleep(1500);
    // After 1.5 s of real time the ad still counts as loaded.
    assertTrue(ad.isLoaded());
    // Advancing the looper's time lets the TTL run out, which triggers the second selection.
    TestSupport.waitForAsTimePasses("selectAds again", () -> mEngine.getSelectAdsRequests().size() == 2);
    TestSupport.waitFor("discarded", () -> engineHeard("discardedAd", "cause", "PrecacheExpired"));

    // A client-targeted restart replaces the expiry of the precached line item, so the shown ad stays up.
    InterstitialController targeted = create("shortTargeted");
    targeted.addTargetingParameter("level", new AdTargetingValue("5"));
    // The precache loads item 10, with its 1 s TTL, while targeted item 9 waits for the show.
    precache(targeted, 10);
    mHeard.clear();
    targeted.show();
    finishPage(targeted, 9);
    openStartedActivity();
    // Two seconds pass item 10's TTL, yet nothing expires and no new selection happens: the three
    // requests are two for shortLived and one for shortTargeted.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(List.of("loaded", "displayed"), mHeard);
    assertEquals(3, mEngine.getSelectAdsRequests().size());
  }

  /** Robolectric's ActivityManager has no process memory; a device gives one record per pid. */
  @Implements(ActivityManager.class)
  public static class ShadowProcessMemory extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
      // Each record is a default-constructed Debug.MemoryInfo.
      Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
      for (int i = 0; i < pids.length; i++) {
        infos[i] = new Debug.MemoryInfo();
      }
      return infos;
    }
  }

  @Test
  @Config(shadows = ShadowProcessMemory.class)
  public void memoryThresholdRefusesOnlyWhenExceeded() {
    ShadowActivityManager activityManager = shadowOf((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE));
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // Sets 2000 MiB available and a 200 MiB system threshold (the values are MiB shifted left by
    // 20 into bytes).
    memory.availMem = 2000L << 20;
    memory.threshold = 200L << 20;
    activityManager.setMemoryInfo(memory);
    MeldelixAdsManager.memoryFeatureEnabled = true;
    MeldelixAdsManager.setMemoryThresholdEnabled(true);

    // A threshold of 2000 equals the available figure, and both precache and show are refused with
    // memory callbacks named after the action.
    MeldelixAdsManager.setMemoryThreshold(2000);
    InterstitialController ad = create("i12");
    ad.precache();
    ad.show();
    assertEquals(List.of("memory PRECACHE", "memory SHOW"), mHeard);
    assertNull(shadowOf(mActivity).getNextStartedActivity());
    mHeard.clear();

    // At 1000 the same controller precaches and displays normally.
    MeldelixAdsManager.setMemoryThreshold(1000);
    precache(ad, 1);
    ad.show();
    openStartedActivity();
    assertEquals(Collections.singletonList("displayed"), mHeard);
    // A memory stats event is sent before and after both the precache and the show.
    for (String state : List.of("BeforePrecache", "AfterPrecache", "BeforeShow", "AfterShow")) {
      TestSupport.waitFor(state + " stats", () -> engineHeard("memoryStats", "memoryState", state));
    }
    // The refused precache and show never reached the engine, so only one selection was made.
    assertEquals(1, mEngine.getSelectAdsRequests().size());
  }
}
