// Stand-in for the Google Mobile Ads SDK (play-services-ads 20.x-21.x forms): a plain ad network, see MobileAds.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.VersionInfo;

/**
 * The adapter of the network's own ads; its class is the key of their network extras (such as "npa").
 */
public class AdMobAdapter extends Adapter {

    @Override
    public VersionInfo getVersionInfo() {
        return getSDKVersionInfo();
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        String[] parts = MobileAds.getVersionString().split("\\.");
        return new VersionInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }
}
