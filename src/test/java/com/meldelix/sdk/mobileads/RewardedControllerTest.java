/*
 * Runs one rewarded video slot end to end, with the test playing the video player through
 * ShadowVideoView listeners. setUp starts the manager against a StandInAdEngine whose
 * rewarded_video item gives 10 coins, carries a localized dismiss prompt and has two branded
 * assets. load precaches and fires onPrepared, show builds InterstitialActivity from the started
 * intent, and pressClose clicks the SDK's Close button. Results come from the delegate list, the
 * credit flag captured at dismissal, the validation callbacks and the engine's event log.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The rewarded slot through MeldelixAdsManager and the stand-in ad engine; the test plays the video player. */
@RunWith(RobolectricTestRunner.class)
public class RewardedControllerTest {
  /**
   * Content order matters: the CONTENT entry is the video, and the first BRANDED_ASSET is the
   * offer image. Quotes are swapped from ' to " at the end.
   */
  private static final String INVENTORY = ("{'rewarded_video': [{'lineItemId': 5, 'creativeId': 55,"
      + " 'adSlotType': 'Rewarded', 'adCreativeType': 'Video', 'incentivized': true,"
      + " 'incentivizedReward': {'commerceId': 'gold', 'currencyId': 'coins', 'amount': 10},"
      + " 'watchToEarnLocalization': {'confirmDismissMessage': 'Leave without coins?'},"
      + " 'adContents': [{'contentClass': 'CONTENT', 'payload': 'https://example.com/ad.mp4'},"
      + " {'contentClass': 'BRANDED_ASSET', 'payload': 'https://example.com/offer1.png'},"
      + " {'contentClass': 'BRANDED_ASSET', 'payload': 'https://example.com/offer2.png'}]}]}").replace('\'', '"');

  private final List<String> mHeard = new ArrayList<>();
  /**
   * Captured inside onDismissedAd, so it shows whether credit was already granted when dismissal
   * was reported.
   */
  private boolean mCreditGrantedAtDismiss;
  private IncentivizedReward mValidatedReward;
  /**
   * Error code from onRewardValidationFailed; stays null until the game is told of a failure.
   */
  private String mValidationFailure;
  private StandInAdEngine mEngine;
  private MeldelixAdsManager mManager;
  private Activity mActivity;

  @Before
  public void setUp() {
    mEngine = new StandInAdEngine(INVENTORY);
    String url = mEngine.start();
    mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    mManager = MeldelixAdsManager.start(mActivity, "app", 1, "unity", url,
        new StandInAuthProvider(mActivity, "app", 1, "zid"), new ClientConfigOptions(), MediatorType.GAM, new AdsDelegate() {
          @Override public void mediatorSdkInitializationFinished(String mediatorName, String message) { }
          @Override public void onTrackCall(String c, String k, String p, String cl, String f, String g, String s, String v) { }
          @Override public void onRewardValidated(IncentivizedCredit credit, IncentivizedReward reward) {
            mValidatedReward = reward;
          }
          @Override public void onRewardValidationFailed(IncentivizedCredit credit, String code, String description) {
            mValidationFailure = code;
          }
        });
  }

  @After
  public void tearDown() {
    mEngine.stop();
  }

  private RewardedController createRewarded(String slotName) {
    RewardedController rewarded = mManager.createRewarded(slotName);
    rewarded.setDelegate(new RewardedAdDelegate() {
      @Override public void onLoadedAd(RewardedAd ad) { mHeard.add("onLoadedAd"); }
      @Override public void onFailedToLoadAd(String slotName) { mHeard.add("onFailedToLoadAd"); }
      @Override public void onDisplayedAd(RewardedAd ad) { mHeard.add("onDisplayedAd"); }
      @Override public void onFailedToDisplayAd(RewardedAd ad) { mHeard.add("onFailedToDisplayAd"); }
      @Override public void onDismissedAd(RewardedAd ad) {
        mHeard.add("onDismissedAd");
        // The callback hands over a RewardedAd, and only the controller exposes
        // getRewardCreditGranted.
        mCreditGrantedAtDismiss = ((RewardedController) ad).getRewardCreditGranted();
      }
      @Override public void onClickedAd(RewardedAd ad) { mHeard.add("onClickedAd"); }
      @Override public void onExpiredAd(RewardedAd ad) { mHeard.add("onExpiredAd"); }
      @Override public void onFailedMemoryThreshold(String action, String slotName, String surfaceName) { }
    });
    return rewarded;
  }

  /** Precaches the slot and prepares its video as the player would; returns the video view. */
  private ShadowVideoView load(RewardedController rewarded) {
    rewarded.precache();
    // The adapter and its VideoView are created asynchronously, so both must exist before the
    // shadow is taken.
    waitFor("the video view", () -> rewarded.mCreativeAdapter != null && rewarded.mCreativeAdapter.getContent() != null);
    ShadowVideoView video = Shadows.shadowOf((VideoView) rewarded.mCreativeAdapter.getContent());
    // Reports the video as prepared, passing null as the MediaPlayer, which the SDK needs before
    // the ad becomes available.
    video.getOnPreparedListener().onPrepared(null);
    waitFor("the ad loaded", rewarded::isAvailable);
    return video;
  }

  private ActivityController<InterstitialActivity> show(RewardedController rewarded) {
    rewarded.show();
    // Takes, and so consumes, the intent the SDK started from the host activity, then builds the
    // ad activity from it.
    Intent intent = Shadows.shadowOf(mActivity).getNextStartedActivity();
    return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
  }

  private static void pressClose(Activity activity) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
    // Throws IndexOutOfBoundsException if no Close view is showing.
    found.get(0).performClick();
  }

  private JSONObject event(String name) {
    for (JSONObject event : mEngine.getEvents()) {
      if (name.equals(event.optString("name"))) {
        // Returns the first event with that name, or null if the engine has none yet.
        return event;
      }
    }
    return null;
  }

  @Test
  public void rewardedVideoEarnsItsRewardValidatedByTheAdEngine() {
    RewardedController rewarded = createRewarded("rewarded_video");
    ShadowVideoView video = load(rewarded);
    assertEquals("https://example.com/ad.mp4", video.getVideoURIString());
    // The reward amount is readable from the loaded line item before the ad is shown.
    assertEquals(10, rewarded.reward().getAmount());

    ActivityController<InterstitialActivity> ad = show(rewarded);
    // Showing starts playback.
    assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    // Completing the video earns the credit, so the Close that follows finishes the activity
    // without asking.
    video.getOnCompletionListener().onCompletion(null);
    pressClose(ad.get());
    assertTrue(ad.get().isFinishing());
    ad.pause().stop().destroy();

    assertEquals(Arrays.asList("onLoadedAd", "onDisplayedAd", "onDismissedAd"), mHeard);
    assertTrue(mCreditGrantedAtDismiss);
    // Validation by the engine arrives asynchronously after the dismissal.
    waitFor("the reward validated", () -> mValidatedReward != null);
    assertEquals("gold", mValidatedReward.getCommerceId());
    assertEquals(10, mValidatedReward.getAmount());
    assertNull(mValidationFailure);
  }

  @Test
  public void closingBeforeTheCreditAsksToConfirmWithLocalizedTexts() {
    RewardedController rewarded = createRewarded("rewarded_video");
    ShadowVideoView video = load(rewarded);
    ActivityController<InterstitialActivity> ad = show(rewarded);
    pressClose(ad.get());

    // Closing before the video completes does not finish the activity: playback pauses and a
    // confirm dialog opens.
    assertFalse(ad.get().isFinishing());
    assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The message comes from the line item's watchToEarnLocalization. The Yes and No labels are
    // not in the item, so they come from the SDK.
    assertEquals("Leave without coins?", Shadows.shadowOf(dialog).getMessage().toString());
    assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the main-looper work queued by the button click, which includes finishing the activity.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ad.get().isFinishing());
    // Leaving early grants no credit.
    assertFalse(rewarded.getRewardCreditGranted());
  }

  @Test
  public void failedValidationReachesTheGameOnlyAtTheRetryLimit() throws Exception {
    RewardedController rewarded = createRewarded("rewarded_video");
    // The engine never served this impression. Each submission tries at once, then retries after 2 s, 4 s and 8 s.
    JSONObject item = new JSONObject(INVENTORY).getJSONArray("rewarded_video").getJSONObject(0).put("impressionId", "unserved");
    // A credit built straight from the line item, so the test can submit it without showing an ad.
    IncentivizedCredit credit = LineItem.fromJSON(item, "rewarded_video", "request").getIncentivizedCredit();

    for (int submission = 1; submission <= 3; submission++) {
      // Each submission starts a validation request at once, as the next assertion checks.
      rewarded.mIncentivizedCreditQueue.addCredit(credit);
      assertTrue(credit.isExpValidationReqInProgress());
      // Advances time through the retries until the request is no longer in progress.
      TestSupport.waitForAsTimePasses("the validation ended", () -> !credit.isExpValidationReqInProgress());
      assertEquals(submission, credit.getNotificationCount());
      // The notification count rises by one per submission, but the failure, code 404, reaches the
      // game only on the third.
      assertEquals(submission < 3 ? null : "404", mValidationFailure);
    }
    assertNull(mValidatedReward);
  }

  @Test
  public void loadedAdReportsOfferEventsAndOffersFirstBrandedAsset() throws Exception {
    RewardedController rewarded = createRewarded("rewarded_video");
    // Null before any line item is loaded.
    assertNull(rewarded.offerImageUrl());
    load(rewarded);
    assertEquals("https://example.com/offer1.png", rewarded.offerImageUrl());

    rewarded.didPrompt("shop");
    rewarded.didPromptAccept("shop");
    rewarded.didSurface("shop");
    rewarded.didSurfaceClick("shop");
    // didPrompt, didPromptAccept, didSurface and didSurfaceClick map in order to these event
    // names. Each event carries the surface name and the loaded lineItemId, 5.
    for (String name : new String[] {"prompted", "promptAccept", "surfaced", "surfaceClick"}) {
      waitFor(name, () -> event(name) != null);
      JSONObject args = event(name).getJSONObject("args");
      assertEquals("shop", args.getString("surfaceName"));
      assertEquals(5, args.getLong("lineItemId"));
    }
  }

  @Test
  public void didNotOfferAdReportsUnavailableOrUnfulfilled() throws Exception {
    RewardedController neverLoaded = createRewarded("rewarded_video");
    // A controller that never loaded reports unavailable, with cause NoAd.
    neverLoaded.didNotOfferAd();
    waitFor("unavailable", () -> event("unavailable") != null);
    assertEquals("NoAd", event("unavailable").getJSONObject("args").getString("cause"));

    // rewarded_empty is not in INVENTORY, so its precache gets no ad and onFailedToLoadAd fires.
    RewardedController unfilled = createRewarded("rewarded_empty");
    unfilled.precache();
    waitFor("the load failed", () -> mHeard.contains("onFailedToLoadAd"));
    unfilled.didNotOfferAd();
    waitFor("unfulfilled", () -> event("unfulfilled") != null);
    // After a load that found no ad, the report is unfulfilled instead, with bitmask 1 sent as a
    // string.
    assertEquals("1", event("unfulfilled").getJSONObject("args").getString("bitmask"));
  }
}
