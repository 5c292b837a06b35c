/*
 * Runs a rewarded slot through the MoPub mediator against MoPubRewardedAds and StandInAdEngine. It
 * checks the retry after no fill, targeting keywords, the credit on completion, and a unit that
 * never fills. setUp starts with no unit filled. Tests fill a unit mid-load with setFilledAdUnits,
 * play the viewer with completeShownAd and closeShownAd, and wait for callback names in mHeard.
 * waitForAsTimePasses moves the main looper's clock forward so the retry delays and the load
 * timeout come due.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;
import com.meldelix.sdk.mobileads.RewardedController;
import com.meldelix.sdk.mobileads.TestSupport;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;
import com.mopub.mobileads.MoPubRewardedAds;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoPubRewardedCreativeAdapterTest {
  /**
   * Both slots hold the same line item 7 and differ only in ad unit. mp-r gets filled during the
   * first test, and mp-none only near the end of the second.
   */
  private static final String INVENTORY = "{\"mopub_r\": [" + item("mp-r") + "], \"mopub_none\": [" + item("mp-none") + "]}";

  private final List<String> mHeard = new CopyOnWriteArrayList<>();
  private StandInAdEngine mEngine;

  /**
   * Builds an incentivized MOPUB rewarded line item worth 10 coins, with the ad unit id in vic.
   */
  private static String item(String adUnit) {
    return "{\"lineItemId\": 7, \"adSlotType\": \"Rewarded\", \"adCreativeType\": \"ThirdParty\", \"providerId\": \"MOPUB\","
        + " \"incentivized\": true, \"incentivizedReward\": {\"commerceId\": \"gold\", \"currencyId\": \"coins\", \"amount\": 10},"
        + " \"adContents\": [{\"contentClass\": \"THIRDPARTY\", \"vic\": \"" + adUnit + "\"}]}";
  }

  /** A delegate of any type that notes the name of each callback it hears, marked when the slot credited. */
  @SuppressWarnings("unchecked")
  private <T> T recorder(Class<T> type) {
    // Adds each callback's name, with +credit appended when the first argument is a
    // RewardedController that has granted the credit. Every call returns null.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      boolean credited = args != null && args[0] instanceof RewardedController
          && ((RewardedController) args[0]).getRewardCreditGranted();
      mHeard.add(method.getName() + (credited ? "+credit" : ""));
      return null;
    });
  }

  @Before
  public void setUp() {
    // No unit fills at first, and the map is static, so each test begins with nothing filled.
    MoPubRewardedAds.setFilledAdUnits(Map.of());
    mEngine = new StandInAdEngine(INVENTORY);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    MeldelixAdsManager.start(activity, "app", 1, "unity", mEngine.start(),
        new StandInAuthProvider(activity, "app", 1, "zid"), new ClientConfigOptions(), MediatorType.MOPUB,
        recorder(AdsDelegate.class));
  }

  @After
  public void tearDown() {
    mEngine.stop();
  }

  private RewardedController rewarded(String slot) {
    RewardedController rewarded = MeldelixAdsManager.getInstance().createRewarded(slot);
    rewarded.setDelegate(recorder(RewardedAdDelegate.class));
    return rewarded;
  }

  @Test
  public void mopubRewardedLoadsOnItsRetryWithTargetingShowsCreditsClosesAndLoadsAgain() {
    RewardedController rewarded = rewarded("mopub_r");
    // Expected to reach the ad request as the keyword string level:5.
    rewarded.addTargetingParameter("level", new AdTargetingValue(5));
    rewarded.precache();
    // The unit has no fill on the first try and is filled for the 2 s retry, which loads it with a new adapter.
    TestSupport.waitFor("first try", () -> MoPubRewardedAds.getRequestParameters("mp-r") != null);
    // The unit is filled only after the first request has been recorded, so the first try is sure
    // to miss and only the retry can load.
    MoPubRewardedAds.setFilledAdUnits(Map.of("mp-r", 0.02));
    // The retry is 2 s away on the looper's clock. Plain waitFor would never reach it, but one
    // second per check brings it due.
    TestSupport.waitForAsTimePasses("loaded", rewarded::isAvailable);
    // The request recorded for mp-r after the retry still carries the targeting keyword.
    assertEquals("level:5", MoPubRewardedAds.getRequestParameters("mp-r").mKeywords);

    rewarded.show("shop");
    TestSupport.waitFor("displayed", () -> mHeard.contains("onDisplayedAd"));
    // Completing the ad before closing it grants the credit, so the dismissal is recorded with
    // +credit.
    MoPubRewardedAds.completeShownAd();
    MoPubRewardedAds.closeShownAd();
    TestSupport.waitFor("dismissed with the credit", () -> mHeard.contains("onDismissedAd+credit"));
    TestSupport.waitFor("reward validated", () -> mHeard.contains("onRewardValidated"));
    // The unit is still filled, so a precache after the dismissal loads again.
    rewarded.precache();
    TestSupport.waitFor("loaded again", rewarded::isAvailable);
  }

  @Test
  public void unfilledUnitFailsTheLoadOrTheAskedShowAndLoadsOnceFilled() {
    RewardedController rewarded = rewarded("mopub_none");
    rewarded.precache();
    // Rewarded loads retry (after 2 s, 4 s, 8 s, ...) until the 30 s load timeout fails the load.
    TestSupport.waitForAsTimePasses("load failed", () -> mHeard.contains("onFailedToLoadAd"));
    // No show was asked for, so the failure must come as a load failure and never as a display
    // failure.
    assertFalse(mHeard.contains("onFailedToDisplayAd"));

    // That load has ended, so a show asks the ad engine again; a shown load does not retry, so the show fails at once.
    rewarded.show("shop");
    TestSupport.waitFor("display failed", () -> mHeard.contains("onFailedToDisplayAd"));
    // Two selectAds requests: one from the precache and one from the show.
    assertEquals(2, mEngine.getSelectAdsRequests().size());

    // Filled since, the unit loads on the next precache.
    MoPubRewardedAds.setFilledAdUnits(Map.of("mp-none", 0.02));
    rewarded.precache();
    TestSupport.waitFor("loaded", rewarded::isAvailable);
  }
}
