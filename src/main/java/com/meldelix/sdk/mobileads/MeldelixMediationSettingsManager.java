/*
 * Passes the consent held in PrivacyConsent to Google Mobile Ads through one shared instance. The
 * status is read when setGDPRConsent is called, so the game sets PrivacyConsent first. A later
 * change reaches the mediation SDK only through another call.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Hands the game's privacy settings on to the mediation SDK before it starts.
 */
public class MeldelixMediationSettingsManager {
    private static final String LOG_TAG = MeldelixMediationSettingsManager.class.getSimpleName();
    private static final MeldelixMediationSettingsManager sInstance = new MeldelixMediationSettingsManager();

    private MeldelixMediationSettingsManager() {
    }

    public static MeldelixMediationSettingsManager getInstance() {
        return sInstance;
    }

    /**
     * Gives Google Mobile Ads the PrivacyConsent status: Yes or No as the consent, Unknown as none (null).
     */
    public void setGDPRConsent(Context applicationContext) {
        PrivacyConsent.Status status = PrivacyConsent.getInstance().getStatus();
        AdLog.d(LOG_TAG, "setGDPRConsent: " + status);
        // The conditional's type is Boolean, so Unknown passes null without unboxing. Yes passes
        // true and No passes false.
        MobileAds.setUserConsent(status == PrivacyConsent.Status.Unknown ? null : status == PrivacyConsent.Status.Yes);
    }
}
