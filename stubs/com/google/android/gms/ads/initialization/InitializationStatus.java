// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    /**
     * The status of each mediation adapter, by adapter class name.
     */
    Map<String, AdapterStatus> getAdapterStatusMap();
}
