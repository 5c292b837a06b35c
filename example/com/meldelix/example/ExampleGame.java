package com.meldelix.example;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.BannerAd;
import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.InterstitialActivity;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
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
 * sign-in stand-in, starts the SDK and prints what came back, then precaches and shows one
 * interstitial, closes it as the player would and prints the delegate callbacks. It asserts
 * nothing. ExampleRunner runs it under Robolectric.
 */
public class ExampleGame {
    private static final String INVENTORY = "example/inventory.json";
    private static final String APP_ID = "example-app";
    private static final int CLIENT_ID = 1;
    private static final long WAIT_MS = 10000;

    public static void run(Activity activity) throws Exception {
        String inventory = new String(Files.readAllBytes(Paths.get(INVENTORY)), StandardCharsets.UTF_8);
        StandInAdEngine engine = new StandInAdEngine(inventory);
        String adEngineUrl = engine.start();
        System.out.println("Stand-in ad engine at " + adEngineUrl);
        try {
            ExampleAdsDelegate adsDelegate = new ExampleAdsDelegate();
            StandInAuthProvider authProvider = new StandInAuthProvider(activity, APP_ID, 1, "example-zid");
            MeldelixAdsManager manager = MeldelixAdsManager.start(activity, APP_ID, CLIENT_ID, "example-unity",
                    adEngineUrl, authProvider, new ClientConfigOptions(), MediatorType.GAM, adsDelegate);
            System.out.println("SDK started, mediator type " + manager.getMediatorType());
            waitFor("mediator initialized", () -> adsDelegate.mMediatorInitialized);
            waitFor("session start at the ad engine", () -> hasEvent(engine, "mobileSessionStart"));

            runInterstitial(activity, manager);
            runBanner(activity, manager);
            runParallelInterstitials(activity, manager);
            runCustomContent(activity, manager);

            System.out.println("Events the ad engine received:");
            for (JSONObject event : engine.getEvents()) {
                System.out.println("  " + event);
            }
        } finally {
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
        if (!waitFor("interstitial loaded", () -> delegate.mHeard.contains("onLoadedAd"))) {
            return;
        }

        interstitial.show();
        // Robolectric records the activity the SDK starts; the example creates it as Android would.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            System.out.println("No ad activity was started");
            return;
        }
        ActivityController<InterstitialActivity> adActivity =
                Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        waitFor("interstitial displayed", () -> delegate.mHeard.contains("onDisplayedAd"));
        waitFor("close button pressed", () -> pressClose(adActivity.get()));
        adActivity.pause().stop().destroy();
        waitFor("interstitial dismissed", () -> delegate.mHeard.contains("onDismissedAd"));
    }

    /**
     * A banner in the activity's content view shows an ad at once and the next one after its 2 s
     * rotation interval; then the game removes it.
     */
    private static void runBanner(Activity activity, MeldelixAdsManager manager) throws InterruptedException {
        ExampleBannerDelegate delegate = new ExampleBannerDelegate();
        BannerAd banner = manager.createBanner("example_banner", (ViewGroup) activity.findViewById(android.R.id.content));
        banner.setDelegate(delegate);
        if (waitFor("banner displayed", () -> delegate.mHeard.contains("onDisplayedAd"))) {
            waitFor("banner rotated", () -> Collections.frequency(delegate.mHeard, "onDisplayedAd") == 2);
        }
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
        if (!waitFor("both parallel slots loaded", () -> Collections.frequency(delegate.mHeard, "onLoadedAd") == 2)) {
            return;
        }

        parallel.show();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            System.out.println("No ad activity was started");
            return;
        }
        ActivityController<InterstitialActivity> adActivity =
                Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        waitFor("parallel interstitial displayed", () -> delegate.mHeard.contains("onDisplayedAd"));
        waitFor("close button pressed", () -> pressClose(adActivity.get()));
        adActivity.pause().stop().destroy();
        waitFor("parallel interstitial dismissed", () -> delegate.mHeard.contains("onDismissedAd"));
    }

    /**
     * Loads the custom content of a slot, prints it and clicks the first one.
     */
    private static void runCustomContent(Activity activity, MeldelixAdsManager manager) throws InterruptedException {
        ExampleCustomContentDelegate delegate = new ExampleCustomContentDelegate();
        manager.createCustomContent("example_offers", delegate).loadCustomContent();
        if (!waitFor("custom content loaded", () -> !delegate.mContents.isEmpty())) {
            return;
        }

        for (CustomContent content : delegate.mContents) {
            System.out.println("Custom content " + content.getLineItemId() + ": " + content.getPayload());
        }
        delegate.mContents.get(0).trackAndHandleClick();
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("Opened " + (opened == null ? null : opened.getDataString()));
    }

    /**
     * @return true once the visible close button was pressed and the ad activity is finishing.
     */
    private static boolean pressClose(Activity adActivity) {
        ArrayList<View> found = new ArrayList<>();
        adActivity.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.getVisibility() == View.VISIBLE) {
                view.performClick();
            }
        }
        return adActivity.isFinishing();
    }

    private static boolean hasEvent(StandInAdEngine engine, String name) {
        for (JSONObject event : engine.getEvents()) {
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
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        boolean done = condition.getAsBoolean();
        System.out.println((done ? "Done: " : "Gave up waiting: ") + what);
        return done;
    }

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
            System.out.println("AdsDelegate.onRewardValidated(" + credit + ", " + reward + ")");
        }

        @Override
        public void onRewardValidationFailed(IncentivizedCredit credit, String errorCode, String description) {
            System.out.println("AdsDelegate.onRewardValidationFailed(" + credit + ", " + errorCode + ", "
                    + description + ")");
        }
    }

    private static class ExampleInterstitialDelegate implements InterstitialAdDelegate {
        final List<String> mHeard = new ArrayList<>();

        private void heard(String callback, Object... args) {
            StringBuilder line = new StringBuilder("InterstitialAdDelegate." + callback + "(");
            for (int i = 0; i < args.length; i++) {
                line.append(i == 0 ? "" : ", ").append(args[i]);
            }
            System.out.println(line.append(")"));
            mHeard.add(callback);
        }

        @Override
        public float getVolumeForAd(String slotName) {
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
