/*
 * Drives the banner controller end to end against a StandInAdEngine that serves INVENTORY and
 * records requests and events. Each test starts the SDK at the engine's URL and attaches a banner
 * to a parent that begins hidden. The test then steers it by toggling visibility, finishing the
 * creative's page by hand and advancing the main looper clock, and reads back delegate callbacks
 * and engine events. The controller's queued adapter and load state are read directly to tell when
 * loading starts and ends.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.lang.reflect.Proxy;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A banner slot loads, shows and rotates while its container is visible. */
@RunWith(RobolectricTestRunner.class)
public class BannerControllerTest {
  /**
   * Slot "banner" holds line items 1 and 2 for rotation; slot "capped" holds item 3 with
   * rotationCap 1.
   */
  private static final String INVENTORY = "{\"banner\": [" + item(1, "") + ", " + item(2, "") + "],"
      + " \"capped\": [" + item(3, ", \"rotationCap\": 1") + "]}";

  private StandInAdEngine mEngine;
  private String mEngineUrl;
  private Activity mActivity;
  private FrameLayout mParent;
  /**
   * Holds delegate callback names in arrival order; a CopyOnWriteArrayList lets heard() iterate
   * while callbacks are still being added without a ConcurrentModificationException.
   */
  private final List<String> mHeard = new CopyOnWriteArrayList<>();

  private static String item(int id, String extra) {
    // Every item rotates every 30 s, which the tests' 30 and 60 s clock steps rely on; creativeId
    // appends a 1 to the id, e.g. 3 gives 31.
    return "{\"lineItemId\": " + id + ", \"creativeId\": " + id + "1, \"adSlotType\": \"Banner\", \"adCreativeType\": \"Image\","
        + " \"redirectURL\": \"https://example.com/" + id + "\", \"rotationInterval\": 30" + extra + ", \"adContents\":"
        + " [{\"contentClass\": \"CONTENT\", \"payload\": \"https://example.com/" + id + ".png\", \"width\": 320, \"height\": 50}]}";
  }

  @Before
  public void setUp() {
    // These flags are static, so they are set here and again in tearDown to keep one test from
    // leaking into the next.
    MeldelixAdsManager.memoryFeatureEnabled = false;
    MeldelixAdsManager.mopubBannerCancelBehavior = false;
    mEngine = new StandInAdEngine(INVENTORY);
    mEngineUrl = mEngine.start();
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    mParent = new FrameLayout(mActivity);
    // The parent starts hidden so each test decides when the banner first becomes visible.
    mParent.setVisibility(View.GONE);
    mActivity.setContentView(mParent);
  }

  @After
  public void tearDown() {
    MeldelixAdsManager.memoryFeatureEnabled = false;
    MeldelixAdsManager.setMemoryThreshold(0);
    mEngine.stop();
  }

  /** Starts the SDK as the game does and adds a banner for the slot to the (hidden) parent. */
  private BannerController banner(String slotName, ClientConfigOptions options) {
    // Every AdsDelegate call returns null; the tests ignore app-level callbacks.
    AdsDelegate adsDelegate = (AdsDelegate) Proxy.newProxyInstance(AdsDelegate.class.getClassLoader(),
        new Class<?>[] {AdsDelegate.class}, (proxy, method, args) -> null);
    MeldelixAdsManager manager = MeldelixAdsManager.start(mActivity, "app", 1, "unity", mEngineUrl,
        new StandInAuthProvider(mActivity, "app", 1, "zid"), options, MediatorType.GAM, adsDelegate);
    BannerAd banner = manager.createBanner(slotName, mParent);
    banner.setDelegate((BannerAdDelegate) Proxy.newProxyInstance(BannerAdDelegate.class.getClassLoader(),
        new Class<?>[] {BannerAdDelegate.class}, (proxy, method, args) -> {
          mHeard.add(method.getName());
          // Records the callback's name; a method with a float return gets 1 instead of null,
          // which the proxy could not unbox to float.
          return method.getReturnType() == float.class ? 1f : null;
        }));
    return (BannerController) banner;
  }

  /** Plays the web engine: the page of the creative being loaded finishes. */
  private WebView finishLoadingPage(BannerController banner) {
    // Polls until the controller has queued an adapter, since the ad request and creative setup
    // finish later than the visibility change.
    TestSupport.waitFor("a creative loading", () -> banner.mQueuedCreativeAdapter != null);
    WebView view = (WebView) banner.mQueuedCreativeAdapter.getContent();
    // Robolectric's web view loads nothing, so the test calls the client's onPageFinished itself,
    // as the engine would once the page is done.
    Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
    return view;
  }

  private int heard(String callback) {
    int count = 0;
    for (String heard : mHeard) {
      count += heard.equals(callback) ? 1 : 0;
    }
    return count;
  }

  private List<JSONObject> events(String name, int atLeast) {
    List<JSONObject> found = new CopyOnWriteArrayList<>();
    TestSupport.waitFor(atLeast + " " + name + " events", () -> {
      // The list is rebuilt from all engine events on every poll, so a retry does not count
      // earlier matches twice.
      found.clear();
      for (JSONObject event : mEngine.getEvents()) {
        if (name.equals(event.optString("name"))) {
          found.add(event.optJSONObject("args"));
        }
      }
      return found.size() >= atLeast;
    });
    return found;
  }

  private View shownView() {
    // The parent's first child is the banner's container; its first child, if any, is the creative
    // view now on screen.
    ViewGroup container = (ViewGroup) mParent.getChildAt(0);
    return container.getChildCount() == 0 ? null : container.getChildAt(0);
  }

  @Test
  public void visibleBannerShowsAdsRotatesAndPassesClicks() {
    BannerController banner = banner("banner", new ClientConfigOptions());
    mParent.setVisibility(View.VISIBLE);
    WebView first = finishLoadingPage(banner);

    TestSupport.waitFor("first ad displayed", () -> heard("onDisplayedAd") == 1);
    assertSame(first, shownView());
    assertEquals(1, events("displayedAd", 1).get(0).optLong("lineItemId"));

    // Advancing 30 s, the items' rotationInterval, triggers the next ad request.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    WebView next = finishLoadingPage(banner);
    TestSupport.waitFor("next ad displayed", () -> heard("onDisplayedAd") == 2);
    assertSame(next, shownView());
    assertNotSame(first, next);
    assertEquals(2, mEngine.getSelectAdsRequests().size());

    // Navigating to the creative bridge's REDIRECT URL is what the page does on a tap; the
    // controller must turn it into one onClickedAd.
    Shadows.shadowOf(next).getWebViewClient().shouldOverrideUrlLoading(next, ImageCreativeAdapter.Bridge.Command.REDIRECT.mCommandUrl);
    assertEquals(1, heard("onClickedAd"));
  }

  @Test
  public void hidingStopsRotationAndWithoutHiddenLoadingDropsTheQueuedAd() {
    ClientConfigOptions options = new ClientConfigOptions();
    options.setBannerHiddenLoadEnabled(false);
    BannerController banner = banner("banner", options);
    mParent.setVisibility(View.VISIBLE);
    finishLoadingPage(banner);
    TestSupport.waitFor("first ad displayed", () -> heard("onDisplayedAd") == 1);

    mParent.setVisibility(View.GONE);
    // Hiding the parent stops rotation with cause DISABLED and sends a disableRotation event.
    assertEquals("DISABLED", events("stoppedRotation", 1).get(0).optString("cause"));
    events("disableRotation", 1);
    // Two full intervals pass while hidden, and with hidden loading off the controller stays IDLE.
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    assertEquals(BannerController.Banner.LoadState.IDLE, banner.mLoadState);

    mParent.setVisibility(View.VISIBLE);
    TestSupport.waitFor("next ad loading", () -> banner.mQueuedCreativeAdapter != null);
    WebView queued = (WebView) banner.mQueuedCreativeAdapter.getContent();
    // The parent is hidden again before this page finishes, so the finished page must not report a
    // second onLoadedAd; the count stays at the first load's 1.
    mParent.setVisibility(View.GONE);
    Shadows.shadowOf(queued).getWebViewClient().onPageFinished(queued, "about:blank");
    assertEquals(1, heard("onLoadedAd"));
  }

  @Test
  public void rotationCapStopsRotating() {
    BannerController banner = banner("capped", new ClientConfigOptions());
    mParent.setVisibility(View.VISIBLE);
    finishLoadingPage(banner);
    TestSupport.waitFor("ad displayed", () -> heard("onDisplayedAd") == 1);

    // With rotationCap 1 the first ad reaches the cap, so 60 s of clock brings a ROTATION_CAP stop
    // instead of a second ad.
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    assertEquals("ROTATION_CAP", events("stoppedRotation", 1).get(0).optString("cause"));
    assertEquals(BannerController.Banner.LoadState.IDLE, banner.mLoadState);
  }

  /** The threshold is switched off: the memory stats are reported and the banner is shown all the same. */
  @Test
  @Config(shadows = InterstitialControllerTest.ShadowProcessMemory.class)
  public void memoryStatsWithTheThresholdOffStillShowTheBanner() {
    MeldelixAdsManager.memoryFeatureEnabled = true;
    MeldelixAdsManager.setMemoryThreshold(1 << 20);
    BannerController banner = banner("banner", new ClientConfigOptions());
    mParent.setVisibility(View.VISIBLE);
    finishLoadingPage(banner);
    TestSupport.waitFor("ad displayed", () -> heard("onDisplayedAd") == 1);
    // State BeforeShow shows the stats were taken before the banner was displayed.
    assertEquals("BeforeShow", events("memoryStats", 1).get(0).optString("memoryState"));
  }

  /** The next rotation comes the last request's duration (here at least 300 ms) before the interval ends. */
  @Test
  public void adaptiveRotationSubtractsTheLastRequestDuration() throws InterruptedException {
    BannerController banner = banner("banner", new ClientConfigOptions());
    mParent.setVisibility(View.VISIBLE);
    TestSupport.waitFor("a creative loading", () -> banner.mQueuedCreativeAdapter != null);
    // Holding the page unfinished for 300 ms makes the first request last at least that long.
    Thread.sleep(300);
    finishLoadingPage(banner);
    TestSupport.waitFor("ad displayed", () -> heard("onDisplayedAd") == 1);

    // 29,750 ms is 250 ms short of the 30 s interval, inside the at least 300 ms by which the
    // rotation comes early, so a second request arrives only if the interval was shortened.
    ShadowLooper.idleMainLooper(30000 - 250, TimeUnit.MILLISECONDS);
    TestSupport.waitFor("next ad requested", () -> mEngine.getSelectAdsRequests().size() == 2);
  }
}
