/*
 * Holds the ads client's boolean feature switches, each read through an is-getter and written
 * through a matching setter that stores the value with no checks or side effects. The flags are
 * independent of one another, so they can be set in any order and read at any time, and the class
 * adds no synchronization of its own.
 */
package com.meldelix.sdk.mobileads.config;

public class ClientConfigOptions {
    /**
     * Three flags start true (adaptive rotate, continue loading and banner hidden load); every
     * other flag starts false.
     */
    private boolean developmentModeEnabled = false;
    private boolean standInAdLoadEnabled = false;
    private boolean adaptiveRotateEnabled = true;
    private boolean continueLoadingEnabled = true;
    private boolean mopubTracingEnabled = false;
    private boolean isNimbusEnabled = false;
    private boolean isRadxEnabled = false;
    private boolean bannerHiddenLoadEnabled = true;
    private boolean moPubDebugLogEnabled = false;
    /**
     * With no initializer this relies on the Java default of false, the same starting value as the
     * other off-by-default flags.
     */
    private boolean retryExpiredInterstitialEnabled;
    private boolean isNetworksTestModeEnabled = false;

    public boolean isAdaptiveRotateEnabled() {
        return adaptiveRotateEnabled;
    }

    public boolean isBannerHiddenLoadEnabled() {
        return bannerHiddenLoadEnabled;
    }

    public boolean isContinueLoadingEnabled() {
        return continueLoadingEnabled;
    }

    public boolean isDevelopmentModeEnabled() {
        return developmentModeEnabled;
    }

    public boolean isMoPubDebugLogEnabled() {
        return moPubDebugLogEnabled;
    }

    public boolean isMopubTracingEnabled() {
        return mopubTracingEnabled;
    }

    public boolean isNetworksTestModeEnabled() {
        return isNetworksTestModeEnabled;
    }

    public boolean isNimbusEnabled() {
        return isNimbusEnabled;
    }

    public boolean isRadxEnabled() {
        return isRadxEnabled;
    }

    public boolean isRetryExpiredInterstitialEnabled() {
        return retryExpiredInterstitialEnabled;
    }

    public boolean isStandInAdLoadEnabled() {
        return standInAdLoadEnabled;
    }

    /**
     * Each setter only overwrites its field, so a change is seen only by getter calls made after
     * it.
     */
    public void setAdaptiveRotateEnabled(boolean isAdaptiveRotateEnabled) {
        this.adaptiveRotateEnabled = isAdaptiveRotateEnabled;
    }

    public void setBannerHiddenLoadEnabled(boolean isBannerHiddenLoadingEnabled) {
        this.bannerHiddenLoadEnabled = isBannerHiddenLoadingEnabled;
    }

    public void setContinueLoadingEnabled(boolean isContinueLoadingEnabled) {
        this.continueLoadingEnabled = isContinueLoadingEnabled;
    }

    public void setDevelopmentModeEnabled(boolean isDevelopmentModeEnabled) {
        this.developmentModeEnabled = isDevelopmentModeEnabled;
    }

    public void setMoPubDebugLogEnabled(boolean moPubDebugLogEnabled) {
        this.moPubDebugLogEnabled = moPubDebugLogEnabled;
    }

    public void setMopubTracingEnabled(boolean isMopubTracingEnabled) {
        this.mopubTracingEnabled = isMopubTracingEnabled;
    }

    public void setNetworksTestModeEnabled(boolean isNetworksTestModeEnabled) {
        this.isNetworksTestModeEnabled = isNetworksTestModeEnabled;
    }

    public void setNimbusEnabled(boolean isNimbusEnabled) {
        this.isNimbusEnabled = isNimbusEnabled;
    }

    public void setRadxEnabled(boolean isRadxEnabled) {
        this.isRadxEnabled = isRadxEnabled;
    }

    public void setRetryExpiredInterstitialEnabled(boolean retryExpiredInterstitialEnabled) {
        this.retryExpiredInterstitialEnabled = retryExpiredInterstitialEnabled;
    }

    public void setStandInAdLoadEnabled(boolean isStandInAdLoadEnabled) {
        this.standInAdLoadEnabled = isStandInAdLoadEnabled;
    }

    @Override
    public String toString() {
        // Builds a short diagnostic string from only the Nimbus, development mode and MoPub
        // tracing flags, so it cannot be used to compare two full configurations.
        StringBuffer stringBuffer = new StringBuffer();
        return stringBuffer.append(" Nimbus: "+ isNimbusEnabled).append(" developmentMode: "+developmentModeEnabled).append(" mopubTracing:  "+mopubTracingEnabled).append(" developmentMode: "+ developmentModeEnabled).toString();
    }
}
