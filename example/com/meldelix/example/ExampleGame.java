/*
 * Drives the SDK through one full run as a game would, printing every callback and asserting
 * nothing. run reads the inventory, starts the local ad engine and passes its URL to
 * MeldelixAdsManager.start. It then polls until the delegate has heard the mediator initialize and
 * the engine has logged a session start, and only then runs the ad jobs one after another. Each
 * job builds its own delegate, which records callback names in an mHeard list that the job's waits
 * search or count. Every wait goes through waitFor, which advances the main looper while it polls,
 * so callbacks posted there arrive during the wait. The engine is stopped in a finally block even
 * when a job throws.
 */
package com.meldelix.example;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beldevo.compliance.appset.AppSetIDPlugin;
import com.beldevo.snsdatahandler.SNSDataHandler;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.messaging.RemoteMessage;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.BannerAd;
import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.InterstitialActivity;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;
import com.meldelix.sdk.mobileads.RewardedController;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.standin.adengine.StandInAdEngine;
import com.meldelix.standin.signin.StandInAuthProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the game's part, once: starts the stand-in ad engine with example/inventory.json and the
 * sign-in stand-in, starts the SDK and prints what came back, then runs each job once (image, GAM,
 * rich and rewarded interstitials, a banner, parallel interstitials, custom content, the App Set
 * ID and a push message), acting as the player where an ad needs one, and prints the callbacks.
 * It asserts nothing. ExampleRunner runs it under Robolectric.
 */
public class ExampleGame {
    /**
     * Paths.get resolves this against the JVM's working directory, so the run must start from the
     * directory that holds example/.
     */
    private static final String INVENTORY = "example/inventory.json";
    private static final String APP_ID = "example-app";
    private static final int CLIENT_ID = 1;
    /**
     * Upper bound for each waitFor, in wall-clock milliseconds. A condition still false after
     * 10000 ms is printed as given up and returns false, and the caller decides whether to go on.
     */
    private static final long WAIT_MS = 10000;
    // Reward validations (or final failures) the AdsDelegate has heard.
    private static volatile int sRewardOutcomes;

    /**
     * Reads the whole inventory file as UTF-8 and hands it to the engine before starting it. The
     * URL that start returns is the only link the SDK gets to the engine. A missing file throws
     * here, before any engine exists, so the finally block only ever covers a started engine.
     */
    public static void run(Activity activity) throws Exception {
        String inventory = new String(Files.readAllBytes(Paths.get(INVENTORY)), StandardCharsets.UTF_8);
        StandInAdEngine engine = new StandInAdEngine(inventory);
        String adEngineUrl = engine.start();
        System.out.println("Stand-in ad engine at " + adEngineUrl);
        try {
            ExampleAdsDelegate adsDelegate = new ExampleAdsDelegate();
            StandInAuthProvider authProvider = new StandInAuthProvider(activity, APP_ID, 1, "example-zid");
            // The manager gets the activity, app and client ids, the engine URL, the auth
            // provider, default options, the GAM mediator type and the delegate. The two waits
            // below hold every ad back until the delegate has heard the mediator initialize and
            // the engine has logged mobileSessionStart.
            MeldelixAdsManager manager = MeldelixAdsManager.start(activity, APP_ID, CLIENT_ID, "example-unity",
                    adEngineUrl, authProvider, new ClientConfigOptions(), MediatorType.GAM, adsDelegate);
            System.out.println("SDK started, mediator type " + manager.getMediatorType());
            waitFor("mediator initialized", () -> adsDelegate.mMediatorInitialized);
            // hasEvent rescans the engine's whole event list on every poll until an event with
            // this name appears.
            waitFor("session start at the ad engine", () -> hasEvent(engine, "mobileSessionStart"));

            // Each job finishes or gives up before the next one starts, all on this one manager.
            // runGamInterstitial sets its filled ad units itself before precaching.
            runInterstitial(activity, manager);
            runGamInterstitial(activity, manager);
            runRich(activity, manager);
            runRewarded(activity, manager);
            runBanner(activity, manager);
            runParallelInterstitials(activity, manager);
            runCustomContent(activity, manager);

            // The plug-ins need only the activity, not the manager.
            runPlugins(activity);

            System.out.println("Events the ad engine received:");
            // Prints every event the engine logged during the run, in the order getEvents returns
            // them.
            for (JSONObject event : engine.getEvents()) {
                System.out.println("  " + event);
            }
        } finally {
            // Runs even when a job or wait throws, so the engine never outlives run.
            engine.stop();
        }
    }

    /**
     * Precache, show, then close with the close button once the close delay allows it.
     */
    private static void runInterstitial(Activity activity, MeldelixAdsManager manager) throws InterruptedException {
        ExampleInterstitialDelegate delegate = new ExampleInterstitialDelegate();
        InterstitialAd interstitial = manager.createInterstitial("example_interstitial");
        interstitial.setDelegate(delegate);
        interstitial.precache();
        // If loading gives up after WAIT_MS, the show is skipped rather than tried on an ad that
        // never loaded.
        if (waitFor("interstitial loaded", () -> delegate.mHeard.contains("onLoadedAd"))) {
            showAndClose(activity, interstitial, delegate, "interstitial");
        }
    }

    /**
     * Shows a loaded interstitial in the ad activity the SDK starts, then closes it with the close
     * button once the close delay allows it.
     */
    private static void showAndClose(Activity activity, InterstitialAd interstitial, ExampleInterstitialDelegate delegate,
                                     String what) throws InterruptedException {
        interstitial.show();
        // Robolectric records the activity the SDK starts; the example creates it as Android would.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // This is null when show() started no activity. Nothing could then be displayed or closed,
        // so the waits are skipped.
        if (intent == null) {
            System.out.println("No ad activity was started");
            return;
        }
        // setup() takes the activity through create, start and resume, as the platform would after
        // the intent.
        ActivityController<InterstitialActivity> adActivity =
                Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        waitFor(what + " displayed", () -> delegate.mHeard.contains("onDisplayedAd"));
        // pressClose is polled because it clicks only a visible Close view. It returns true once
        // the activity is finishing, so the wait ends after a click that closed the ad.
        waitFor("close button pressed", () -> pressClose(adActivity.get()));
        // Finishing alone does not run the lifecycle under Robolectric, so pause, stop and destroy
        // are called by hand before the wait for the dismissal.
        adActivity.pause().stop().destroy();
        waitFor(what + " dismissed", () -> delegate.mHeard.contains("onDismissedAd"));
    }

    /**
     * A banner in the activity's content view shows an ad at once and the next one after its 2 s
     * rotation interval; then the game removes it.
     */
    private static void runBanner(Activity activity, MeldelixAdsManager manager) throws InterruptedException {
        ExampleBannerDelegate delegate = new ExampleBannerDelegate();
        // The banner goes into the activity's content view, looked up by android.R.id.content. The
        // cast holds because the platform's content view is a ViewGroup.
        BannerAd banner = manager.createBanner("example_banner", (ViewGroup) activity.findViewById(android.R.id.content));
        banner.setDelegate(delegate);
        if (waitFor("banner displayed", () -> delegate.mHeard.contains("onDisplayedAd"))) {
            // Two onDisplayedAd entries mean the first ad plus one rotation. The rotation is
            // awaited only when the first display actually came.
            waitFor("banner rotated", () -> Collections.frequency(delegate.mHeard, "onDisplayedAd") == 2);
        }
        // Runs whether or not the waits succeeded, so the banner never outlives this job.
        banner.destroy();
    }

    /**
     * Two slots precached together; show() shows the one with the higher CPM, which is then closed.
     */
    private static void runParallelInterstitials(Activity activity, MeldelixAdsManager manager) throws InterruptedException {
        ExampleInterstitialDelegate delegate = new ExampleInterstitialDelegate();
        InterstitialAd parallel = manager.createParallelInterstitials(Arrays.asList("example_parallel_a", "example_parallel_b"));
        parallel.setDelegate(delegate);
        parallel.precache();
        // Both slots report onLoadedAd to the one shared delegate, so two entries mean both are
        // loaded before show() picks between them.
        if (waitFor("both parallel slots loaded", () -> Collections.frequency(delegate.mHeard, "onLoadedAd") == 2)) {
            showAndClose(activity, parallel, delegate, "parallel interstitial");
        }
    }

    /**
     * Loads the custom content of a slot, prints it and clicks the first one.
     */
    private static void runCustomContent(Activity activity, MeldelixAdsManager manager) throws InterruptedException {
        ExampleCustomContentDelegate delegate = new ExampleCustomContentDelegate();
        // The delegate is passed at creation, and the load is started on the returned object in
        // the same expression.
        manager.createCustomContent("example_offers", delegate).loadCustomContent();
        // mContents grows only in onLoadedCustomContent. A failed load leaves it empty, so the job
        // returns once WAIT_MS runs out.
        if (!waitFor("custom content loaded", () -> !delegate.mContents.isEmpty())) {
            return;
        }

        for (CustomContent content : delegate.mContents) {
            System.out.println("Custom content " + content.getLineItemId() + ": " + content.getPayload());
        }
        // Clicks the first item. The next line reads back the intent for the activity started by
        // the click and prints its data string, or prints null when none was started.
        delegate.mContents.get(0).trackAndHandleClick();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("Opened " + (opened == null ? null : opened.getDataString()));
    }

    /**
     * A GAM line item: the Google Mobile Ads stand-in fills its ad unit, shows the ad itself and
     * the player closes it there.
     */
    private static void runGamInterstitial(Activity activity, MeldelixAdsManager manager) throws InterruptedException {
        // Set before precache, so the filled ad units are already in place when this slot loads.
        MobileAds.setFilledAdUnits(Collections.singletonMap("example-gam-unit", 1500000L));
        ExampleInterstitialDelegate delegate = new ExampleInterstitialDelegate();
        InterstitialAd interstitial = manager.createInterstitial("example_gam_interstitial");
        interstitial.setDelegate(delegate);
        interstitial.precache();
        if (!waitFor("GAM interstitial loaded", () -> delegate.mHeard.contains("onLoadedAd"))) {
            return;
        }
        // No activity is built here, since the ad shows itself. MobileAds.closeShownAd then stands
        // for the player's close.
        interstitial.show();
        waitFor("GAM interstitial displayed", () -> delegate.mHeard.contains("onDisplayedAd"));
        MobileAds.closeShownAd();
        waitFor("GAM interstitial dismissed", () -> delegate.mHeard.contains("onDismissedAd"));
    }

    /**
     * Precache and show a Rich (MRAID) interstitial, then close it with the creative's own close
     * control: its page sends mraid://close.
     */
    private static void runRich(Activity activity, MeldelixAdsManager manager) throws InterruptedException {
        ExampleInterstitialDelegate delegate = new ExampleInterstitialDelegate();
        InterstitialAd rich = manager.createInterstitial("example_rich");
        rich.setDelegate(delegate);
        rich.precache();
        if (!waitFor("rich interstitial loaded", () -> delegate.mHeard.contains("onLoadedAd"))) {
            return;
        }

        rich.show();
        // The recorded intent is handed straight to buildActivity, and setup() brings the ad
        // activity up so its view tree holds the page.
        ActivityController<InterstitialActivity> adActivity = Robolectric.buildActivity(InterstitialActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        waitFor("rich interstitial displayed", () -> delegate.mHeard.contains("onDisplayedAd"));
        // sendToPage walks the decor view tree for the page's WebView and passes the URL to its
        // client. The printed boolean is whether that client took the command.
        System.out.println("Page sent mraid://close: " + sendToPage(adActivity.get().getWindow().getDecorView(), "mraid://close"));
        adActivity.pause().stop().destroy();
        waitFor("rich interstitial dismissed", () -> delegate.mHeard.contains("onDismissedAd"));
    }

    /**
     * The page in the view tree navigates to an mraid:// URL, as mraid.js does for each command.
     *
     * @return true when a page was found and the SDK took the command.
     */
    private static boolean sendToPage(View view, String url) {
        if (view instanceof WebView) {
            WebView page = (WebView) view;
            // The result is what the client's shouldOverrideUrlLoading returns for this URL.
            return Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        }
        // The instanceof test in the loop condition makes a plain View skip the loop. A child
        // whose search returns true stops the walk, while a false result lets later siblings be
        // tried.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (sendToPage(((ViewGroup) view).getChildAt(i), url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Precache and show a rewarded video, which ExampleVideoPlayer plays to its end, close it, and
     * wait for the ad engine to validate the reward (AdsDelegate prints it).
     */
    private static void runRewarded(Activity activity, MeldelixAdsManager manager) throws InterruptedException {
        ExampleRewardedDelegate delegate = new ExampleRewardedDelegate();
        RewardedController rewarded = manager.createRewarded("example_rewarded");
        rewarded.setDelegate(delegate);
        // Snapshot taken before precache, so the last wait counts only an outcome that arrives
        // during this job.
        int rewardOutcomes = sRewardOutcomes;
        rewarded.precache();
        if (!waitFor("rewarded loaded", () -> delegate.mHeard.contains("onLoadedAd"))) {
            return;
        }
        // The reward is read once the slot has loaded, and its amount and currency are printed
        // before the show.
        IncentivizedReward reward = rewarded.reward();
        System.out.println("Rewarded offers " + reward.getAmount() + " " + reward.getCurrencyId());

        rewarded.show();
        ActivityController<InterstitialActivity> adActivity = Robolectric.buildActivity(InterstitialActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        waitFor("rewarded displayed", () -> delegate.mHeard.contains("onDisplayedAd"));
        // Polled until the controller reports credit granted. ExampleVideoPlayer completes a
        // started video after 1000 ms of looper time, so this takes about ten waitFor passes.
        waitFor("video watched to its end", rewarded::getRewardCreditGranted);
        waitFor("close button pressed", () -> pressClose(adActivity.get()));
        adActivity.pause().stop().destroy();
        waitFor("rewarded dismissed", () -> delegate.mHeard.contains("onDismissedAd"));
        // Either onRewardValidated or onRewardValidationFailed raises sRewardOutcomes, so this
        // wait also passes on a failed validation. The printed callback tells which one happened.
        waitFor("reward validated by the ad engine", () -> sRewardOutcomes > rewardOutcomes);
    }

    /**
     * @return true once the visible close button was pressed and the ad activity is finishing.
     */
    private static boolean pressClose(Activity adActivity) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches every view whose text contains "Close", compared without
        // regard to case.
        adActivity.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Hidden matches are skipped, so before the close delay ends nothing is clicked and
            // false is returned for waitFor to retry.
            if (view.getVisibility() == View.VISIBLE) {
                view.performClick();
            }
        }
        return adActivity.isFinishing();
    }

    private static boolean hasEvent(StandInAdEngine engine, String name) {
        for (JSONObject event : engine.getEvents()) {
            // optString returns an empty string for a missing name, so an event without a name
            // never matches.
            if (name.equals(event.optString("name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds or
     * 10 s have passed.
     */
    private static boolean waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is in wall-clock time. Each pass advances the looper's clock by 100 ms and
        // then sleeps 100 ms, so looper time keeps pace with real time. Delayed posts, such as the
        // 1000 ms video completion, therefore fire after about ten passes.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // The condition is checked once more after the loop, so one that turned true during the
        // last pass is reported as done.
        boolean done = condition.getAsBoolean();
        System.out.println((done ? "Done: " : "Gave up waiting: ") + what);
        return done;
    }

    /**
     * Sets mMediatorInitialized and counts reward outcomes, and only prints the track calls. The
     * flag is volatile, so a write from whichever thread the SDK calls on is seen by waitFor's
     * polls.
     */
    private static class ExampleAdsDelegate implements AdsDelegate {
        volatile boolean mMediatorInitialized;

        @Override
        public void mediatorSdkInitializationFinished(String mediatorName, String message) {
            System.out.println("AdsDelegate.mediatorSdkInitializationFinished(" + mediatorName + ", " + message + ")");
            mMediatorInitialized = true;
        }

        @Override
        public void onTrackCall(String counter, String kingdom, String phylum, String classString, String family,
                                String genus, String species, String value) {
            System.out.println("AdsDelegate.onTrackCall(" + counter + ", " + kingdom + ", " + phylum + ", "
                    + classString + ", " + family + ", " + genus + ", " + species + ", " + value + ")");
        }

        @Override
        public void onRewardValidated(IncentivizedCredit credit, IncentivizedReward reward) {
            System.out.println("AdsDelegate.onRewardValidated(impression " + credit.getImpressionId() + ", "
                    + reward.getAmount() + " " + reward.getCurrencyId() + ")");
            sRewardOutcomes++;
        }

        @Override
        public void onRewardValidationFailed(IncentivizedCredit credit, String errorCode, String description) {
            System.out.println("AdsDelegate.onRewardValidationFailed(impression " + credit.getImpressionId() + ", " + errorCode + ", "
                    + description + ")");
            sRewardOutcomes++;
        }
    }

    /**
     * Prints each callback with its arguments and appends only the callback's name to mHeard. In a
     * parallel interstitial, both slots share the one list.
     */
    private static class ExampleInterstitialDelegate implements InterstitialAdDelegate {
        final List<String> mHeard = new ArrayList<>();

        private void heard(String callback, Object... args) {
            StringBuilder line = new StringBuilder("InterstitialAdDelegate." + callback + "(");
            for (int i = 0; i < args.length; i++) {
                // No separator goes before the first argument and ", " goes before each later one.
                // For example, heard("onDisplayedAd", "s", "f") prints
                // InterstitialAdDelegate.onDisplayedAd(s, f).
                line.append(i == 0 ? "" : ", ").append(args[i]);
            }
            System.out.println(line.append(")"));
            mHeard.add(callback);
        }

        @Override
        public float getVolumeForAd(String slotName) {
            // Full volume for every slot.
            return 1.0f;
        }

        @Override
        public void onLoadedAd(String slotName) {
            heard("onLoadedAd", slotName);
        }

        @Override
        public void onFailedToLoadAd(String slotName) {
            heard("onFailedToLoadAd", slotName);
        }

        @Override
        public void onDisplayedAd(String slotName, String surfaceName) {
            heard("onDisplayedAd", slotName, surfaceName);
        }

        @Override
        public void onFailedToDisplayAd(String slotName, boolean creativePlayed, String surfaceName) {
            heard("onFailedToDisplayAd", slotName, creativePlayed, surfaceName);
        }

        @Override
        public void onDismissedAd(String slotName, boolean rewardCreditGranted, String surfaceName) {
            heard("onDismissedAd", slotName, rewardCreditGranted, surfaceName);
        }

        @Override
        public void onClickedAd(String slotName, String surfaceName) {
            heard("onClickedAd", slotName, surfaceName);
        }

        @Override
        public void onSkippedAd(String slotName) {
            heard("onSkippedAd", slotName);
        }

        @Override
        public void onFailedMemoryThreshold(String action, String slotName, String surfaceName) {
            heard("onFailedMemoryThreshold", action, slotName, surfaceName);
        }
    }

    /**
     * Logs and records the same way as the interstitial delegate. Most callbacks here get a
     * RewardedAd rather than a slot name, so the name is read through slot().
     */
    private static class ExampleRewardedDelegate implements RewardedAdDelegate {
        final List<String> mHeard = new ArrayList<>();

        private void heard(String callback, Object... args) {
            StringBuilder line = new StringBuilder("RewardedAdDelegate." + callback + "(");
            for (int i = 0; i < args.length; i++) {
                line.append(i == 0 ? "" : ", ").append(args[i]);
            }
            System.out.println(line.append(")"));
            mHeard.add(callback);
        }

        private static String slot(RewardedAd rewardedAd) {
            // The cast requires every RewardedAd passed in to be a RewardedController, as the one
            // runRewarded creates is.
            return ((RewardedController) rewardedAd).getAdSlotName();
        }

        @Override
        public void onLoadedAd(RewardedAd rewardedAd) {
            heard("onLoadedAd", slot(rewardedAd));
        }

        @Override
        public void onFailedToLoadAd(String slotName) {
            heard("onFailedToLoadAd", slotName);
        }

        @Override
        public void onDisplayedAd(RewardedAd rewardedAd) {
            heard("onDisplayedAd", slot(rewardedAd));
        }

        @Override
        public void onFailedToDisplayAd(RewardedAd rewardedAd) {
            heard("onFailedToDisplayAd", slot(rewardedAd));
        }

        @Override
        public void onDismissedAd(RewardedAd rewardedAd) {
            // Also prints whether credit was granted, read from the controller when the dismissal
            // arrives.
            heard("onDismissedAd", slot(rewardedAd), "rewardCreditGranted=" + ((RewardedController) rewardedAd).getRewardCreditGranted());
        }

        @Override
        public void onClickedAd(RewardedAd rewardedAd) {
            heard("onClickedAd", slot(rewardedAd));
        }

        @Override
        public void onExpiredAd(RewardedAd rewardedAd) {
            heard("onExpiredAd", slot(rewardedAd));
        }

        @Override
        public void onFailedMemoryThreshold(String action, String slotName, String surfaceName) {
            heard("onFailedMemoryThreshold", action, slotName, surfaceName);
        }
    }

    /**
     * The game's two Unity plug-ins: the App Set ID, then one push message shown as a notification.
     */
    private static void runPlugins(Activity activity) throws InterruptedException {
        // preLoad starts the lookup. isLoaded is then polled until the id and scope can be read.
        AppSetIDPlugin.preLoad();
        waitFor("App Set ID", AppSetIDPlugin::isLoaded);
        System.out.println("AppSetIDPlugin: id " + AppSetIDPlugin.getId() + ", scope " + AppSetIDPlugin.getScope());

        Bundle data = new Bundle();
        // The payload entry holds JSON with an android object carrying a subject and an alert. The
        // loop below prints the title, text and channel of each notification so the result can be
        // checked by eye.
        data.putString("payload", "{\"android\":{\"subject\":\"Your dragons\",\"alert\":\"The camp is ready\"}}");
        // setupService creates the service through its lifecycle before the message is handed
        // directly to onMessageReceived.
        Robolectric.setupService(SNSDataHandler.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints every notification posted so far, not only the one from this message.
        for (Notification notification : Shadows.shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + " on " + notification.getChannelId());
        }
    }

    /**
     * Unlike the other delegates, heard takes its arguments already joined into one string.
     */
    private static class ExampleBannerDelegate implements BannerAdDelegate {
        final List<String> mHeard = new ArrayList<>();

        private void heard(String callback, String args) {
            System.out.println("BannerAdDelegate." + callback + "(" + args + ")");
            mHeard.add(callback);
        }

        @Override
        public float getVolumeForExpandedBannerAd(String slotName) {
            return 1.0f;
        }

        @Override
        public void onLoadedAd(String slotName) {
            heard("onLoadedAd", slotName);
        }

        @Override
        public void onDisplayedAd(String slotName) {
            heard("onDisplayedAd", slotName);
        }

        @Override
        public void onFailedAd(String slotName) {
            heard("onFailedAd", slotName);
        }

        @Override
        public void onClickedAd(String slotName) {
            heard("onClickedAd", slotName);
        }

        @Override
        public void onFailedMemoryThreshold(String action, String slotName) {
            heard("onFailedMemoryThreshold", action + ", " + slotName);
        }
    }

    private static class ExampleCustomContentDelegate implements CustomContentDelegate {
        /**
         * Filled by onLoadedCustomContent with addAll, so a second load would add to the earlier
         * items instead of replacing them.
         */
        final List<CustomContent> mContents = new ArrayList<>();

        @Override
        public void onLoadedCustomContent(ArrayList<CustomContent> customContents, String slotName) {
            System.out.println("CustomContentDelegate.onLoadedCustomContent(" + customContents.size() + " items, " + slotName + ")");
            mContents.addAll(customContents);
        }

        @Override
        public void onFailedLoadCustomContent(String slotName, String cause) {
            System.out.println("CustomContentDelegate.onFailedLoadCustomContent(" + slotName + ", " + cause + ")");
        }

        @Override
        public void onHandledClick(String slotName, long lineItemId, String uri) {
            System.out.println("CustomContentDelegate.onHandledClick(" + slotName + ", " + lineItemId + ", " + uri + ")");
        }

        @Override
        public void onFailedHandleClick(String slotName, long lineItemId, String uri, String error) {
            System.out.println("CustomContentDelegate.onFailedHandleClick(" + slotName + ", " + lineItemId + ", " + uri + ", "
                    + error + ")");
        }
    }
}
