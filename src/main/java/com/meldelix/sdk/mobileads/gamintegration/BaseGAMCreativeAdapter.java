/*
 * Base for Google Ad Manager creative adapters. createGAMRequest turns a keyword map into an
 * AdManagerAdRequest with custom targeting, then rebuilds it with a non-personalized-ads extra
 * when privacy consent is No. Revenue and its precision are derived from getRevenueData, which
 * returns null here, so both stay null unless a subclass supplies an AdValue. The config-backed id
 * getters fall back to null or 0 without an AdConfiguration. Bidding, visibility and
 * initialization hooks are no-ops. validateAd adds a check for a non-empty getVic value on top of
 * the superclass rules.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.amazon.MeldelixGAMAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;
import java.util.Map;

public abstract class BaseGAMCreativeAdapter extends BaseCreativeAdapter implements BiddingControllerDelegate {

    /**
     * Maps each AdValue precision constant to the lowercase string returned by getPrecision, such
     * as ESTIMATED to "estimated".
     */
    public enum RevenuePrecisionType {
        PRECISION_UNKNOWN("unknown"),
        PRECISION_ESTIMATED("estimated"),
        PRECISION_PUBLISHER_PROVIDED("publisher_provided"),
        PRECISION_PRECISE("precise");

        private final String precisionType;

        RevenuePrecisionType(String precisionTypeId) {
            this.precisionType = precisionTypeId;
        }

        public String getPrecisionType() {
            return precisionType;
        }
    }

    private static final String LOG_TAG = BaseGAMCreativeAdapter.class.getSimpleName();
    private static final String NON_PERSONALIZED_ADS_KEY = "npa";
    private static final String NON_PERSONALIZED_ADS_ENABLED = "1";
    private AdManagerAdRequest mGAMRequest;

    BaseGAMCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(lineItem, delegate, reportService, null);
    }

    BaseGAMCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfiguration) {
        super(lineItem, delegate, reportService, null, adConfiguration);
    }


    /**
     * Must run after mGAMRequest is built, because it copies that request's custom targeting into
     * a new builder. A built request is not edited in place, so adding the npa extras bundle means
     * rebuilding it and replacing the field. Any other consent status leaves the request
     * unchanged.
     */
    private void forwardGDPRConsent() {
        if (PrivacyConsent.getInstance().getStatus() == PrivacyConsent.Status.No) {
            Bundle extras = new Bundle();
            extras.putString(NON_PERSONALIZED_ADS_KEY, NON_PERSONALIZED_ADS_ENABLED);
            // The request is rebuilt with its custom targeting and the npa extras bundle, and
            // assigned to mGAMRequest.
            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
            for (String key : mGAMRequest.getCustomTargeting().keySet()) {
                builder.addCustomTargeting(key, mGAMRequest.getCustomTargeting().getString(key));
            }
            mGAMRequest = builder.build();
        }
    }

    public Map<String, String> buildGAMKeywords(String keywords) {
        return GAMUtils.convertGAMKeywordsToMap(keywords);
    }

    /**
     * A null map gives a request with no custom targeting. Either way the consent step runs last,
     * and the returned request is the same object kept in mGAMRequest.
     */
    public AdManagerAdRequest createGAMRequest(Map<String, String> keywords) {
        if (keywords != null) {
            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
            for (Map.Entry<String, String> entry: keywords.entrySet()) {
                builder.addCustomTargeting(entry.getKey(), entry.getValue());
            }

            mGAMRequest = builder.build();
        }
        else {
            mGAMRequest = new AdManagerAdRequest.Builder().build();
        }

        forwardGDPRConsent();

        return mGAMRequest;
    }

    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) AdLog.i(LOG_TAG, "Explicit click not supported by GAM creative adapters");
    }

    public String getAppId() {
        return mAdConfiguration == null ? null : mAdConfiguration.getAppId();
    }

    @Override
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    /**
     * Returns the last dot-separated segment, so "a.b.FooAdapter" gives "FooAdapter". A name with
     * no dots comes back whole, and one made only of dots splits into an empty array and is also
     * returned unchanged.
     */
    public String getNetworkType(String canonicalName) {
        if (canonicalName == null) {
            return "";
        }
        String[] components = canonicalName.split("\\.");
        return components.length > 0 ? components[components.length - 1] : canonicalName;
    }

    public String getPlayerId() {
        return mAdConfiguration == null ? null : mAdConfiguration.getPlayerId();
    }

    /**
     * Null when there is no revenue data; an AdValue precision constant not listed below maps to
     * an empty string.
     */
    @Override
    public String getPrecision() {
        AdValue adValue = getRevenueData();
        if (adValue == null) {
            return null;
        }

        switch (adValue.getPrecisionType()) {
            case AdValue.PrecisionType.UNKNOWN:
                return RevenuePrecisionType.PRECISION_UNKNOWN.getPrecisionType();
            case AdValue.PrecisionType.ESTIMATED:
                return RevenuePrecisionType.PRECISION_ESTIMATED.getPrecisionType();
            case AdValue.PrecisionType.PUBLISHER_PROVIDED:
                return RevenuePrecisionType.PRECISION_PUBLISHER_PROVIDED.getPrecisionType();
            case AdValue.PrecisionType.PRECISE:
                return RevenuePrecisionType.PRECISION_PRECISE.getPrecisionType();
            default:
                return "";
        }
    }

    @Override
    public Double getRevenue() {
        // The micros value is boxed with no unit conversion, so 1500 micros becomes 1500.0; it is
        // null whenever getRevenueData is.
        AdValue adValue = getRevenueData();
        return adValue != null ? Double.valueOf(adValue.getValueMicros()) : null;
    }

    /**
     * Always null in this base class, which makes getRevenue and getPrecision return null unless a
     * subclass overrides it.
     */
    public AdValue getRevenueData() {
        return null;
    }

    public int getSnid() {
        // Falls back to 0, unlike the other id getters here, which fall back to null.
        return mAdConfiguration == null ? 0 : mAdConfiguration.getSnid();
    }

    public String getZid() {
        return mAdConfiguration == null ? null : mAdConfiguration.getZid();
    }

    @Override
    public void initializeAd() {
        // Do nothing.
    }

    @Override
    public boolean isDirect() {
        // All three flags below are true for every GAM adapter that does not override them.
        return true;
    }

    @Override
    public boolean isSafeToReuse() {
        return true;
    }

    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    @Override
    public void loadAdForBidding(String keywords) {
        // Do nothing.
    }

    @Override
    public void loadBidsForAmazon(MeldelixGAMAmazonPrebidFetcher.FetcherCallback callback) {
        // Do nothing.
    }

    @Override
    public void onAdHidden() {
        // Do nothing.
    }

    @Override
    public void onAdVisible() {
        // Do nothing.
    }

    @Override
    public AdValidation validateAd() {
        // A failure from the superclass is returned as-is. Otherwise an empty getVic value only
        // sets the error message on that same validation object, which is then returned.
        AdValidation validation = super.validateAd();
        if (!validation.isValid()) {
            return validation;
        }

        if (TextUtils.isEmpty(this.getVic())) {
            validation.errorMessage = "GAM ad unit id is missing";
        }

        return validation;
    }
}
