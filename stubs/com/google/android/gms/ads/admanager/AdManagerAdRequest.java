// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.Adapter;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad request: its custom targeting and the network extras of each adapter.
 */
public class AdManagerAdRequest {
    private final Bundle mCustomTargeting;
    private final Map<Class<? extends Adapter>, Bundle> mNetworkExtras;

    private AdManagerAdRequest(Builder builder) {
        mCustomTargeting = new Bundle(builder.mCustomTargeting);
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
    }

    public Bundle getCustomTargeting() {
        return mCustomTargeting;
    }

    /**
     * The extras given for that adapter, or null.
     */
    public Bundle getNetworkExtrasBundle(Class<? extends Adapter> adapterClass) {
        return mNetworkExtras.get(adapterClass);
    }

    public static class Builder {
        private final Bundle mCustomTargeting = new Bundle();
        private final Map<Class<? extends Adapter>, Bundle> mNetworkExtras = new HashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.putString(key, value);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<? extends Adapter> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
