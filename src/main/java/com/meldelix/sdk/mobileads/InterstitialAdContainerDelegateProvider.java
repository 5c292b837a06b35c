/*
 * Keeps a static registry from int ids to controllers. A controller registers through
 * onDelegateCreated and passes the returned id to its container. The container resolves the id
 * with getDelegate, and onDelegateDestroyed drops the entry. Ids start at 0, grow by one per
 * registration and are not reused, so a removed id resolves to null.
 */
package com.meldelix.sdk.mobileads;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the controllers that full-screen containers look up by id, since an activity is started
 * with an intent and can only be handed the id.
 */
class InterstitialAdContainerDelegateProvider {

    private static final Map<Integer, InterstitialAdContainerDelegate> sDelegates = new HashMap<>();
    private static int sNextId = 0;

    /**
     * The id that stands for one registered delegate.
     */
    static class InterstitialAdContainerDelegateId {
        private final int mId;

        private InterstitialAdContainerDelegateId(int id) {
            mId = id;
        }

        int getId() {
            return mId;
        }
    }

    static InterstitialAdContainerDelegateId onDelegateCreated(InterstitialAdContainerDelegate delegate) {
        // Post-increment: the first registration gets 0 and the next gets 1.
        InterstitialAdContainerDelegateId id = new InterstitialAdContainerDelegateId(sNextId++);
        sDelegates.put(id.getId(), delegate);
        return id;
    }

    static void onDelegateDestroyed(InterstitialAdContainerDelegateId id) {
        sDelegates.remove(id.getId());
    }

    /**
     * @return the delegate registered under the id, or null when there is none.
     */
    static InterstitialAdContainerDelegate getDelegate(int id) {
        return sDelegates.get(id);
    }
}
