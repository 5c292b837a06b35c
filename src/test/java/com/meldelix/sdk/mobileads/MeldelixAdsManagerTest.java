/*
 * Checks what MeldelixAdsManager.start sets up against a StandInAdEngine that has one Image
 * interstitial slot, i12. start forwards the engine URL and a chosen MediatorType and records
 * mediator initialization callbacks in a thread-safe list. Tests poll the engine's recorded events
 * and selectAds requests until the asynchronous calls arrive. setUp must clear MediatorFactory's
 * static mediator before each start, or an earlier test's mediator would remain.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorFactory;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldelixAdsManagerTest {
  /**
   * CopyOnWriteArrayList because the mediator callback may fire off the test thread while the test
   * polls the list.
   */
  private final List<String> mHeard = new CopyOnWriteArrayList<>();
  private StandInAdEngine mEngine;
  private Activity mActivity;

  @Before
  public void setUp() throws Exception {
    // MediatorFactory keeps its mediator for the JVM; each start here begins without one.
    Field mediator = MediatorFactory.class.getDeclaredField("mediator");
    // The field is private, so it has to be made accessible before it can be set to null.
    mediator.setAccessible(true);
    mediator.set(null, null);
    mEngine = new StandInAdEngine("{\"i12\": [{\"lineItemId\": 1, \"adSlotType\": \"Interstitial\", "
        + "\"adCreativeType\": \"Image\", \"adContents\": [{\"contentClass\": \"CONTENT\", "
        + "\"payload\": \"https://example.com/1.png\"}]}]}");
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() {
    mEngine.stop();
  }

  private MeldelixAdsManager start(MediatorType type) {
    return MeldelixAdsManager.start(mActivity, "app", 1, "unity-1", mEngine.start(),
        new StandInAuthProvider(mActivity, "app", 1, "zid"), new ClientConfigOptions(), type, new AdsDelegate() {
          @Override
          public void mediatorSdkInitializationFinished(String mediatorName, String message) {
            mHeard.add("initialized " + mediatorName);
          }

          @Override
          public void onTrackCall(String counter, String kingdom, String phylum, String classString, String family,
                                  String genus, String species, String value) {
          }

          @Override
          public void onRewardValidated(IncentivizedCredit credit, IncentivizedReward reward) {
          }

          @Override
          public void onRewardValidationFailed(IncentivizedCredit credit, String errorCode, String description) {
          }
        });
  }

  /**
   * True once any event with that name reached the engine.
   */
  private boolean engineHeard(String eventName) {
    for (JSONObject event : mEngine.getEvents()) {
      if (eventName.equals(event.optString("name"))) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void startConnectsTheEngineTheMediatorAndTheSlots() throws Exception {
    MeldelixAdsManager manager = start(MediatorType.GAM);
    TestSupport.waitFor("session start", () -> engineHeard("mobileSessionStart"));
    TestSupport.waitFor("mediator", () -> mHeard.contains("initialized GAM"));

    // A global context parameter set before precache must appear in that request's context object,
    // here level 7.
    manager.getRemoteService().addGlobalContextParameter("level", new AdTargetingValue("7"));
    manager.createInterstitial("i12").precache();
    TestSupport.waitFor("selectAds", () -> !mEngine.getSelectAdsRequests().isEmpty());
    JSONObject request = mEngine.getSelectAdsRequests().get(0);
    // The request names the precached slot under params.slotNames.
    assertEquals("i12", request.getJSONObject("params").getJSONArray("slotNames").getString(0));
    assertEquals("7", request.getJSONObject("context").getString("level"));
  }

  @Test
  public void startWithoutAMediatorClassGoesOn() {
    MeldelixAdsManager manager = start(MediatorType.MOPUB);
    TestSupport.waitFor("session start", () -> engineHeard("mobileSessionStart"));
    // MOPUB leaves no mediator in the factory. The manager still reports the requested type and
    // never calls mediatorSdkInitializationFinished.
    assertNull(MediatorFactory.getMediator());
    assertEquals(MediatorType.MOPUB, manager.getMediatorType());
    assertTrue(mHeard.isEmpty());
  }
}
