/*
 * Runs rich (MRAID) line items end to end. start builds a StandInAdEngine over INVENTORY and
 * passes its URL to MeldelixAdsManager.start. Each test then creates a slot, precaches it, and
 * plays the web engine by calling onPageFinished and shouldOverrideUrlLoading on the WebViewClient
 * the SDK installed. The LoadedWebView shadow keeps the last page's web view in a static field,
 * which start clears, so load must run after start. Results are read from the delegate's ordered
 * mHeard list, the engine's recorded events and the SDK's INFO logs.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Rich (MRAID) line items through MeldelixAdsManager and the stand-in ad engine; the test plays the web engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MRAIDCreativeAdapterTest.LoadedWebView.class, MRAIDCreativeAdapterTest.ProcessMemory.class})
public class MRAIDCreativeAdapterTest {
  private static final String LANDING = "https://example.com/landing";
  // Template for one line item: the %d is the lineItemId, the first %s the adSlotType, and the
  // last %s extra fields spliced in before adContents. The extra fields must end with a comma, or
  // nothing, so the JSON stays valid.
  private static final String ITEM = "{'lineItemId': %d, 'creativeId': 7, 'adSlotType': '%s', 'adCreativeType': 'Rich',"
      + " 'redirectURL': '" + LANDING + "', %s 'adContents': [{'contentClass': 'CONTENT',"
      + " 'payload': '<html><head></head><body>Ad</body></html>'}]}";
  // Three slots differ only in their extras: rich has none, rich_internal turns on
  // internalFeaturesAccess, and rich_rewarded is incentivized with a 10-coin reward. Quotes are
  // written as ' and swapped for " at the end, so every single quote in the result is a JSON
  // quote.
  private static final String INVENTORY = ("{'rich': [" + String.format(ITEM, 1, "Interstitial", "") + "],"
      + " 'rich_internal': [" + String.format(ITEM, 2, "Interstitial", "'internalFeaturesAccess': true,") + "],"
      + " 'rich_rewarded': [" + String.format(ITEM, 3, "Rewarded", "'incentivized': true,"
      + " 'incentivizedReward': {'commerceId': 'gold', 'currencyId': 'coins', 'amount': 10},") + "]}").replace('\'', '"');

  // Names of InterstitialAdDelegate callbacks in the order they fired, compared whole by some
  // tests.
  private final List<String> mHeard = new ArrayList<>();
  // Set by the AdsDelegate when the engine validates a credit; stays null until then.
  private IncentivizedReward mValidatedReward;
  private StandInAdEngine mEngine;
  private MeldelixAdsManager mManager;
  private Activity mActivity;

  /** The web view a page was last loaded into, so the test can play the web engine for it. */
  @Implements(WebView.class)
  public static class LoadedWebView extends ShadowWebView {
    /**
     * Static because Robolectric creates the shadow, and the test has no other handle on the
     * page's web view; start resets it to null before each session.
     */
    static WebView sLast;
    @RealObject
    private WebView mWebView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
      // Calls super first so ShadowWebView still records the call for getLastLoadDataWithBaseURL,
      // then publishes the view.
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
      sLast = mWebView;
    }
  }

  /** The device's answer for a process's memory, which Robolectric leaves null. */
  @Implements(ActivityManager.class)
  public static class ProcessMemory extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
      // Always a one-element array of empty MemoryInfo, whatever pids hold.
      return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
    }
  }

  private void start(ClientConfigOptions options) {
    // Without this reset, load's wait and the preload test could see a web view left from an
    // earlier test.
    LoadedWebView.sLast = null;
    mEngine = new StandInAdEngine(INVENTORY);
    // start returns the URL that the manager is pointed at as its engine endpoint.
    String url = mEngine.start();
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    mManager = MeldelixAdsManager.start(mActivity, "app", 1, "unity", url,
        new StandInAuthProvider(mActivity, "app", 1, "zid"), options, MediatorType.GAM, new AdsDelegate() {
          @Override public void mediatorSdkInitializationFinished(String mediatorName, String message) { }
          @Override public void onTrackCall(String c, String k, String p, String cl, String f, String g, String s, String v) { }
          @Override public void onRewardValidated(IncentivizedCredit credit, IncentivizedReward reward) {
            mValidatedReward = reward;
          }
          @Override public void onRewardValidationFailed(IncentivizedCredit credit, String code, String description) { }
        });
  }

  // Also switches both AdLog flags off, so logging turned on during a test does not leak into the
  // next one.
  @After
  public void tearDown() {
    mEngine.stop();
    AdLog.setEnabled(false);
    AdLog.setMemoryLogEnabled(false);
  }

  private InterstitialController createInterstitial(String slotName) {
    // Cast so tests can reach isLoaded and mCreativeAdapter, which the returned interface does not
    // expose.
    InterstitialController controller = (InterstitialController) mManager.createInterstitial(slotName);
    controller.setDelegate(new InterstitialAdDelegate() {
      @Override public float getVolumeForAd(String slotName) { return 1f; }
      @Override public void onLoadedAd(String slotName) { mHeard.add("onLoadedAd"); }
      @Override public void onFailedToLoadAd(String slotName) { mHeard.add("onFailedToLoadAd"); }
      @Override public void onDisplayedAd(String slotName, String surfaceName) { mHeard.add("onDisplayedAd"); }
      @Override public void onFailedToDisplayAd(String slotName, boolean played, String surfaceName) { mHeard.add("onFailedToDisplayAd"); }
      @Override public void onDismissedAd(String slotName, boolean credit, String surfaceName) { mHeard.add("onDismissedAd"); }
      @Override public void onClickedAd(String slotName, String surfaceName) { mHeard.add("onClickedAd"); }
      @Override public void onSkippedAd(String slotName) { mHeard.add("onSkippedAd"); }
      // Not recorded, so mHeard holds only the load, display, dismiss, click and skip events the
      // tests compare.
      @Override public void onFailedMemoryThreshold(String action, String slotName, String surfaceName) { }
    });
    return controller;
  }

  /** Precaches the slot and finishes its page as the web engine would; returns the page's web view. */
  private WebView load(InterstitialController controller) {
    controller.precache();
    // Precache works asynchronously, so the test polls until a page has gone into a web view.
    waitFor("the creative's page", () -> LoadedWebView.sLast != null);
    WebView page = LoadedWebView.sLast;
    // Reports the page as finished, which the SDK waits for before it marks the ad loaded.
    Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
    waitFor("the ad loaded", controller::isLoaded);
    return page;
  }

  private ActivityController<InterstitialActivity> show(InterstitialController controller) {
    controller.show();
    // The SDK starts InterstitialActivity through the host activity. Robolectric only records that
    // intent, so the test takes it, which consumes it, and builds the activity itself.
    Intent intent = Shadows.shadowOf(mActivity).getNextStartedActivity();
    return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
  }

  /** The page navigates to an mraid:// URL, as mraid.js does for each command. */
  private static boolean send(WebView page, String url) {
    // Returns true when the client takes the URL as a command instead of letting the page
    // navigate.
    return Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
  }

  private static View closeButton(Activity activity) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
    // Throws IndexOutOfBoundsException if no view with the text Close is on screen.
    return found.get(0);
  }

  private boolean hasEvent(String name) {
    // Events the engine has received from the SDK, matched on their name field.
    for (JSONObject event : mEngine.getEvents()) {
      if (name.equals(event.optString("name"))) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void richInterstitialLoadsShowsAndClosesOnMraidClose() {
    start(new ClientConfigOptions());
    InterstitialController interstitial = createInterstitial("rich");
    WebView page = load(interstitial);
    String html = Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
    // INVENTORY has no single quotes after the swap, so 'interstitial' and window.mraid must come
    // from what the SDK wraps around the creative's body.
    assertTrue(html.contains("window.mraid") && html.contains("'interstitial'") && html.contains("<body>Ad</body>"));

    ActivityController<InterstitialActivity> ad = show(interstitial);
    // Same root view means the page's web view was moved into the ad activity's window.
    assertSame(ad.get().getWindow().getDecorView(), page.getRootView());
    assertTrue(send(page, "mraid://close"));
    assertTrue(ad.get().isFinishing());
    // The delegate list is checked after the full teardown, expecting exactly load, display and
    // dismiss, with no click or failure.
    ad.pause().stop().destroy();
    assertEquals(Arrays.asList("onLoadedAd", "onDisplayedAd", "onDismissedAd"), mHeard);
  }

  @Test
  public void pageOpensUrlAsClickAndUsesItsOwnCloseControl() {
    start(new ClientConfigOptions());
    InterstitialController interstitial = createInterstitial("rich");
    WebView page = load(interstitial);
    ActivityController<InterstitialActivity> ad = show(interstitial);

    View close = closeButton(ad.get());
    assertEquals(View.VISIBLE, close.getVisibility());
    // Each useCustomClose command hides or shows the SDK's Close button, so the page can supply
    // its own control.
    send(page, "mraid://useCustomClose?useCustomClose=true");
    assertEquals(View.GONE, close.getVisibility());
    send(page, "mraid://useCustomClose?useCustomClose=false");
    assertEquals(View.VISIBLE, close.getVisibility());

    // The URL is encoded so that its query reaches the SDK unchanged and the intent's data equals
    // LANDING.
    send(page, "mraid://open?url=" + Uri.encode(LANDING));
    Intent opened = Shadows.shadowOf(mActivity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(LANDING, opened.getDataString());
    // The delegate hears the click at once, but the engine's click event arrives asynchronously,
    // so that one is polled.
    assertTrue(mHeard.contains("onClickedAd"));
    waitFor("the click at the ad engine", () -> hasEvent("click"));
  }

  @Test
  public void creditCommandOfRewardedRichAdGivesTheCredit() {
    start(new ClientConfigOptions());
    RewardedController rewarded = mManager.createRewarded("rich_rewarded");
    WebView page = load(rewarded);
    show(rewarded);
    assertFalse(rewarded.getRewardCreditGranted());
    // The credit command names the reward's commerceId and currencyId. The amount, 10, comes from
    // the line item's incentivizedReward, as the last assertion shows.
    send(page, "mraid://credit?commerceId=gold&currencyId=coins");
    assertTrue(rewarded.getRewardCreditGranted());
    waitFor("the reward validated", () -> mValidatedReward != null);
    assertEquals(10, mValidatedReward.getAmount());
  }

  @Test
  public void internalFeaturesLineItemLoadsThroughInternalAdapter() {
    start(new ClientConfigOptions());
    InterstitialController interstitial = createInterstitial("rich_internal");
    load(interstitial);
    // The internalFeaturesAccess flag on the line item picks MRAIDInternalCreativeAdapter over the
    // plain adapter.
    assertTrue(interstitial.mCreativeAdapter instanceof MRAIDInternalCreativeAdapter);
    assertEquals(Collections.singletonList("onLoadedAd"), mHeard);
  }

  @Test
  public void standInPreloadLogsMemoryOnceItsPageLoaded() {
    ClientConfigOptions options = new ClientConfigOptions();
    // With this option, start itself loads a page before any slot is precached, so sLast is read
    // right after start.
    options.setStandInAdLoadEnabled(true);
    start(options);

    WebView standIn = LoadedWebView.sLast;
    assertTrue(Shadows.shadowOf(standIn).getLastLoadDataWithBaseURL().data.contains("window.mraid"));
    String loaded = "Memory Log for: Loaded MRAIDWebView successfully";
    // The memory log must not appear until the page reports it has finished loading.
    assertFalse(logged(loaded));
    Shadows.shadowOf(standIn).getWebViewClient().onPageFinished(standIn, "about:blank");
    assertTrue(logged(loaded));
  }

  private static boolean logged(String message) {
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // Only INFO entries count; the message is matched as a substring because AdLog may add its
      // own prefix.
      if (item.type == Log.INFO && item.msg.contains(message)) {
        return true;
      }
    }
    return false;
  }
}
