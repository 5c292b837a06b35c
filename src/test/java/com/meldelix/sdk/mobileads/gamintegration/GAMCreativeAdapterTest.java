/*
 * Drives interstitial, banner and rewarded slots through the GAM mediator against MobileAds and
 * StandInAdEngine. setUp tells MobileAds which ad units fill and what value in micros each
 * reports, clears bids and consent, and starts the manager with a recording AdsDelegate. Each test
 * precaches or creates ads, plays the viewer through MobileAds.closeShownAd and watchShownAdToEnd,
 * then checks the callback names in mHeard and the events the engine logged. MobileAds keeps every
 * AdManagerAdRequest, so the last test can inspect targeting and network extras. Prebid and
 * consent settings are static, which is why tearDown resets them.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;
import com.meldelix.sdk.mobileads.RewardedController;
import com.meldelix.sdk.mobileads.TestSupport;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.bidder.StandInBidder;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GAMCreativeAdapterTest {
  /**
   * gam_fallback lists unit-none first, and setUp never fills that unit. Its line item 2 must
   * therefore fail before line item 3 on unit-i loads. gam_r's line item carries an incentivized
   * reward of 10 coins.
   */
  private static final String INVENTORY = "{\"gam_i\": [" + item(1, "Interstitial", "unit-i", "") + "],"
      + "\"gam_fallback\": [" + item(2, "Interstitial", "unit-none", "") + "," + item(3, "Interstitial", "unit-i", "") + "],"
      + "\"gam_b\": [" + item(4, "Banner", "unit-b", "") + "],"
      + "\"gam_r\": [" + item(5, "Rewarded", "unit-r", ",\"incentivized\": true,"
      + "\"incentivizedReward\": {\"commerceId\": \"gold\", \"currencyId\": \"coins\", \"amount\": 10}") + "]}";

  /**
   * Callback names in the order they arrive, one entry per call. A copy-on-write list lets the
   * proxy append from callbacks while a waiting test reads it.
   */
  private final List<String> mHeard = new CopyOnWriteArrayList<>();
  private StandInAdEngine mEngine;
  private Activity mActivity;

  /**
   * vic in the single THIRDPARTY content carries the GAM ad unit id, and priority equals the line
   * item id. extra is spliced in right after providerId, so it must either be empty or start with
   * a comma, as the rewarded one does.
   */
  private static String item(int id, String slotType, String adUnit, String extra) {
    return "{\"lineItemId\": " + id + ", \"priority\": " + id + ", \"adSlotType\": \"" + slotType
        + "\", \"adCreativeType\": \"ThirdParty\", \"providerId\": \"GAM\"" + extra
        + ", \"adContents\": [{\"contentClass\": \"THIRDPARTY\", \"vic\": \"" + adUnit + "\"}]}";
  }

  /** A delegate of any type that notes the name of each callback it hears, marked when a rewarded slot credited. */
  @SuppressWarnings("unchecked")
  private <T> T recorder(Class<T> type) {
    // args[0] is read only when args is non-null, so callbacks without arguments are recorded
    // plainly. A callback whose first argument is a RewardedController that has granted the credit
    // is recorded with +credit. That is how the rewarded check tells a dismissal after the credit
    // from one before it.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      boolean credited = args != null && args[0] instanceof RewardedController
          && ((RewardedController) args[0]).getRewardCreditGranted();
      mHeard.add(method.getName() + (credited ? "+credit" : ""));
      // Methods that return float get 1f, because a null return cannot be unboxed to a primitive;
      // every other method gets null.
      return method.getReturnType() == float.class ? 1f : null;
    });
  }

  @Before
  public void setUp() {
    // Values are the micros each unit's paid event reports; unit-i's 1500000 is the revenue the
    // impression check expects. unit-none is absent, so requests for it get no fill.
    MobileAds.setFilledAdUnits(Map.of("unit-i", 1500000L, "unit-b", 200000L, "unit-r", 2500000L));
    // Bids, Amazon prebid and consent are static, so each test starts with no bids, prebid off and
    // consent Unknown.
    StandInBidder.setBids(Collections.emptyMap());
    MeldelixAdsManager.setAmazonPrebidEnabled(false);
    PrivacyConsent.getInstance().setStatus(PrivacyConsent.Status.Unknown);
    mEngine = new StandInAdEngine(INVENTORY);
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    MeldelixAdsManager.start(mActivity, "app", 1, "unity", mEngine.start(),
        new StandInAuthProvider(mActivity, "app", 1, "zid"), new ClientConfigOptions(), MediatorType.GAM,
        recorder(AdsDelegate.class));
  }

  @After
  public void tearDown() {
    mEngine.stop();
    MeldelixAdsManager.setAmazonPrebidEnabled(false);
    PrivacyConsent.getInstance().setStatus(PrivacyConsent.Status.Unknown);
  }

  /**
   * Returns the args of the first engine event with this name. A non-zero lineItemId also requires
   * that id in the args, while 0 matches any. Null means no such event has arrived yet, which the
   * callers poll for.
   */
  private JSONObject event(String name, long lineItemId) {
    for (JSONObject event : mEngine.getEvents()) {
      JSONObject args = event.optJSONObject("args");
      if (name.equals(event.optString("name")) && (lineItemId == 0 || args.optLong("lineItemId") == lineItemId)) {
        return args;
      }
    }
    return null;
  }

  /**
   * Creates the interstitial, attaches a recording delegate, precaches it and waits until
   * isLoaded. A slot that never loads fails the test once the wait times out.
   */
  private InterstitialAd precache(String slot) {
    InterstitialAd interstitial = MeldelixAdsManager.getInstance().createInterstitial(slot);
    interstitial.setDelegate(recorder(InterstitialAdDelegate.class));
    interstitial.precache();
    TestSupport.waitFor("interstitial loaded", interstitial::isLoaded);
    return interstitial;
  }

  /**
   * Returns the most recent request that MobileAds received; if no request has arrived yet, the
   * index is -1 and get throws.
   */
  private AdManagerAdRequest lastRequest() {
    List<AdManagerAdRequest> requests = MobileAds.getAdRequests();
    return requests.get(requests.size() - 1);
  }

  @Test
  public void gamInterstitialLoadsShowsAndClosesWithItsPaidRevenue() {
    InterstitialAd interstitial = precache("gam_i");
    interstitial.show("shop");
    TestSupport.waitFor("displayed", () -> mHeard.contains("onDisplayedAd"));
    TestSupport.waitFor("displayed report", () -> event("displayedAd", 1) != null);
    // The paid event of the shown ad gives the impression report its revenue, in micros.
    TestSupport.waitFor("impression details", () -> event("impressionDetails", 0) != null);
    // The 1500000 micros set for unit-i in setUp arrive unchanged as revenue, hence the zero
    // delta.
    assertEquals(1500000.0, event("impressionDetails", 0).optDouble("revenue"), 0);

    // Ends the shown ad the way a person closing it would; without this call onDismissedAd never
    // comes.
    MobileAds.closeShownAd();
    TestSupport.waitFor("dismissed", () -> mHeard.contains("onDismissedAd"));
  }

  @Test
  public void gamFormatsAndRequests() {
    // A banner shows the GAM banner view in its container.
    FrameLayout parent = new FrameLayout(mActivity);
    mActivity.setContentView(parent);
    MeldelixAdsManager.getInstance().createBanner("gam_b", parent).setDelegate(recorder(BannerAdDelegate.class));
    // createBanner adds its own container as the parent's first child. The test expects the GAM
    // view to appear inside that container once the ad loads.
    FrameLayout container = (FrameLayout) parent.getChildAt(0);
    TestSupport.waitFor("banner shown", () -> container.getChildCount() > 0);
    assertTrue(container.getChildAt(0) instanceof AdManagerAdView);

    // A rewarded ad gives the credit once the person watched it to its end.
    mHeard.clear();
    // mHeard was cleared just above, so the onDisplayedAd wait below can only be met by this
    // rewarded ad, not by the banner.
    RewardedController rewarded = MeldelixAdsManager.getInstance().createRewarded("gam_r");
    rewarded.setDelegate(recorder(RewardedAdDelegate.class));
    rewarded.precache();
    TestSupport.waitFor("rewarded loaded", rewarded::isAvailable);
    rewarded.show("shop");
    TestSupport.waitFor("rewarded displayed", () -> mHeard.contains("onDisplayedAd"));
    // Watching to the end before closing is what grants the credit, so the dismissal must then be
    // recorded as onDismissedAd+credit.
    MobileAds.watchShownAdToEnd();
    MobileAds.closeShownAd();
    TestSupport.waitFor("dismissed with the credit", () -> mHeard.contains("onDismissedAd+credit"));
    TestSupport.waitFor("reward validated", () -> mHeard.contains("onRewardValidated"));

    // A unit the network does not fill falls back to the next line item.
    precache("gam_fallback");
    // Line item 3 loads only after line item 2's request for unit-none got no fill. The engine
    // records that failure as failedLoadLineItem with cause ProviderFailed.
    TestSupport.waitFor("loaded report", () -> event("loadedAd", 3) != null);
    assertEquals("ProviderFailed", event("failedLoadLineItem", 2).optString("cause"));
  }

  @Test
  public void requestsCarryPrebidKeywordsAndConsent() {
    MeldelixAdsManager.setAmazonPrebidEnabled(true);
    StandInBidder.setBids(Map.of("unit-i", 1.25));
    precache("gam_i");
    // With prebid on and a 1.25 bid for unit-i, the request's custom targeting carries the bid as
    // the string "1.25". While consent is Unknown, no AdMob extras bundle is attached.
    assertEquals("1.25", lastRequest().getCustomTargeting().getString("bid_price"));
    assertNull(lastRequest().getNetworkExtrasBundle(AdMobAdapter.class));

    MeldelixAdsManager.setAmazonPrebidEnabled(false);
    PrivacyConsent.getInstance().setStatus(PrivacyConsent.Status.No);
    precache("gam_i");
    Bundle extras = lastRequest().getNetworkExtrasBundle(AdMobAdapter.class);
    // Consent No adds the npa extra set to "1", which requests non-personalized ads.
    assertEquals("1", extras.getString("npa"));

    // The prebid keywords stay beside the consent extras.
    MeldelixAdsManager.setAmazonPrebidEnabled(true);
    precache("gam_i");
    assertEquals("1.25", lastRequest().getCustomTargeting().getString("bid_price"));
    assertEquals("1", lastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
  }
}
