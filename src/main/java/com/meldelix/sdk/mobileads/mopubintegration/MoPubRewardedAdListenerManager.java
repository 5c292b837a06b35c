/*
 * A lazily created singleton that registers itself as MoPub's rewarded listener when created, then
 * keeps a deque of adapters per ad unit: registering appends, unregistering drops the oldest, and
 * every callback goes to the newest. The map is guarded by the instance lock, and each callback
 * calls its adapter after getAdapter has released that lock.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * MoPub's one rewarded listener: routes each callback to the adapter registered last for its ad unit. A callback for
 * a unit with no adapter is only logged.
 */
public class MoPubRewardedAdListenerManager implements MoPubRewardedAdListener {
    private static final String LOG_TAG = MoPubRewardedAdListenerManager.class.getSimpleName();
    private static MoPubRewardedAdListenerManager sInstance;
    // Per ad unit in the order registered: a retry registers the next adapter before the one before it is destroyed,
    // so unregistering removes the oldest.
    private final Map<String, Deque<MoPubRewardedCreativeAdapter>> mAdapters = new HashMap<>();

    private MoPubRewardedAdListenerManager() {
        // Registering happens once, when getInstance first runs, so no callbacks reach this
        // manager before that first call.
        MoPubRewardedAds.setRewardedAdListener(this);
    }

    /**
     * Synchronized on the class so two threads cannot create two managers and register twice.
     */
    public static synchronized MoPubRewardedAdListenerManager getInstance() {
        if (sInstance == null) {
            sInstance = new MoPubRewardedAdListenerManager();
        }
        return sInstance;
    }

    public synchronized void setCreativeAdapterForAdUnitId(String adUnitId, MoPubRewardedCreativeAdapter adapter) {
        // Example: registering A then B for unit u makes the deque [A, B], and callbacks for u go
        // to B.
        mAdapters.computeIfAbsent(adUnitId, unit -> new ArrayDeque<>()).addLast(adapter);
    }

    public synchronized void removeCreativeAdapterForAdUnitId(String adUnitId) {
        Deque<MoPubRewardedCreativeAdapter> adapters = mAdapters.get(adUnitId);
        if (adapters != null) {
            // Continuing the example, removal drops A and leaves [B]; on an empty deque pollFirst
            // returns null and nothing changes, and the emptied deque stays in the map.
            adapters.pollFirst();
        }
    }

    private synchronized MoPubRewardedCreativeAdapter getAdapter(String adUnitId) {
        Deque<MoPubRewardedCreativeAdapter> adapters = mAdapters.get(adUnitId);
        // peekLast gives the newest adapter, or null for an empty deque, which logs the same
        // warning as an unknown unit.
        MoPubRewardedCreativeAdapter adapter = adapters == null ? null : adapters.peekLast();
        if (adapter == null) {
            AdLog.w(LOG_TAG, "No creative adapter for ad unit " + adUnitId);
        }
        return adapter;
    }

    @Override
    public void onRewardedAdLoadSuccess(String adUnitId) {
        // Each single-unit callback looks up and forwards with the same unit id; with no adapter
        // the event is dropped after the warning.
        MoPubRewardedCreativeAdapter adapter = getAdapter(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdLoadSuccess(adUnitId);
        }
    }

    @Override
    public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        MoPubRewardedCreativeAdapter adapter = getAdapter(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdLoadFailure(adUnitId, errorCode);
        }
    }

    @Override
    public void onRewardedAdStarted(String adUnitId) {
        MoPubRewardedCreativeAdapter adapter = getAdapter(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdStarted(adUnitId);
        }
    }

    @Override
    public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {
        MoPubRewardedCreativeAdapter adapter = getAdapter(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdShowError(adUnitId, errorCode);
        }
    }

    @Override
    public void onRewardedAdClicked(String adUnitId) {
        MoPubRewardedCreativeAdapter adapter = getAdapter(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdClicked(adUnitId);
        }
    }

    @Override
    public void onRewardedAdClosed(String adUnitId) {
        MoPubRewardedCreativeAdapter adapter = getAdapter(adUnitId);
        if (adapter != null) {
            adapter.onRewardedAdClosed(adUnitId);
        }
    }

    /**
     * Each unit the reward is for reaches its own adapter.
     */
    @Override
    public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {
        // An empty set does nothing; a unit without an adapter is skipped without stopping
        // delivery to the others.
        for (String adUnitId : adUnitIds) {
            MoPubRewardedCreativeAdapter adapter = getAdapter(adUnitId);
            if (adapter != null) {
                adapter.onRewardedAdCompleted(adUnitId, reward);
            }
        }
    }
}
