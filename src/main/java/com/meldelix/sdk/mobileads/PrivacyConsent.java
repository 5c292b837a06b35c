/*
 * Holds one process-wide consent status, Unknown until setStatus is called.
 * MeldelixMediationSettingsManager reads it when it passes consent on.
 */
package com.meldelix.sdk.mobileads;

/**
 * The user's consent to personalized ads, as the game sets it. Unknown until then.
 */
public class PrivacyConsent {

    /**
     * The consent the user gave: Unknown when not asked, Yes or No.
     */
    public enum Status {
        Unknown,
        Yes,
        No
    }

    private static final PrivacyConsent sInstance = new PrivacyConsent();

    /**
     * volatile so that a status set on one thread is seen by a reader on another thread without
     * locking.
     */
    private volatile Status mStatus = Status.Unknown;

    private PrivacyConsent() {
    }

    public static PrivacyConsent getInstance() {
        return sInstance;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }
}
