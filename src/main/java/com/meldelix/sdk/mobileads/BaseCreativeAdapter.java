package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

public abstract class BaseCreativeAdapter implements CreativeAdapter {

    /**
     * Result strings for a provider request.
     */
    interface ProviderRequestResult {
        String COMMUNICATION_ERROR = "communication_error";
        String SUCCESS = "success";
        String INVALID_RESPONSE = "invalid_response";
        String UNAVAILABLE_INVENTORY = "unavailable_inventory";
    }

    private static final String AD_NETWORK_TYPE_MELDELIX_BANNER = "MeldelixBanner";
    private static final String AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL = "MeldelixInterstitial";
    private static final String AD_NETWORK_TYPE_MELDELIX_REWARDED = "MeldelixRewarded";
    private static final String AD_NETWORK_TYPE_MELDELIX_PRESTITIAL = "MeldelixPrestitial";
    private static final String AD_NETWORK_TYPE_MELDELIX = "Meldelix";
    public static final String BAN_ADSLOT_REPORTING = ":BAN";
    public static final String I12_ADSLOT_REPORTING = ":I12";
    public static final String RWD_ADSLOT_REPORTING = ":RWD";

    private static final String PUBLISHER_DEFINED = "publisher_defined";

    protected LineItem mAd;
    protected final AdContent mContent;
    protected final AdReportService mReportService;
    protected final AdConfiguration mAdConfiguration; // NOTE: this field can be null

    protected AdContainer mContainer;
    public CreativeAdapterDelegate mDelegate;

    /**
     * Each text falls back to a fixed English default when the localization map is null, lacks the
     * key, or maps it to null. clkEnd is bound to the positive button, which ends the ad without
     * the reward, and clkResume to the negative one.
     */
    protected static AlertDialog getConfirmDismissDialog(Context ctx, LineItem adModel,
                                                         DialogInterface.OnClickListener clkEnd,
                                                         final DialogInterface.OnClickListener clkResume) {

        String closePrompt = null;
        String stopButton = null;
        String resumeButton = null;

        final Map<String, String> l10n = adModel.getWatchToEarnLocalizationMap();

        if (l10n != null && l10n.containsKey("confirmDismissMessage"))
            closePrompt = l10n.get("confirmDismissMessage");

        if (closePrompt == null)
            closePrompt = "Are you sure you want to exit? You won't get the reward.";

        if (l10n != null && l10n.containsKey("confirmDismissStopButton"))
            stopButton = l10n.get("confirmDismissStopButton");

        if (stopButton == null)
            stopButton = "Yes";

        if (l10n != null && l10n.containsKey("confirmDismissResumeButton"))
            resumeButton = l10n.get("confirmDismissResumeButton");

        if (resumeButton == null)
            resumeButton = "No";

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(closePrompt).setPositiveButton(stopButton, clkEnd).setNegativeButton(resumeButton, clkResume);
        return builder.create();
    }

    /**
     * Returns the first content, in list order, whose class is THIRDPARTY or CONTENT. It returns
     * null if there is none, which validateAd then reports. It reads mAd, so mAd must be set
     * before this is called.
     */
    protected AdContent selectAdContent() {
        for (AdContent content : mAd.getAdContents()) {
            AdContent.ContentClass contentClass = content.getContentClass();
            if (AdContent.ContentClass.THIRDPARTY.equals(contentClass)
                    || AdContent.ContentClass.CONTENT.equals(contentClass)) {
                return content;
            }
        }

        return null;
    }

    /**
     * Creates a BaseCreativeAdapter.
     *
     * @param lineItem the model that represents the ad.
     * @param delegate the delegate, typically an AdSlot implementation.
     * @param reportService the reporting service.
     */
    protected BaseCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService) {
        this(lineItem, delegate, reportService, null);
    }

    /**
     * Creates a BaseCreativeAdapter.
     *
     * @param lineItem the model that represents the ad.
     * @param delegate the delegate, typically an AdSlot implementation.
     * @param reportService the reporting service.
     * @param adContent the model that represents ad content. This is optional, and if null is passed, the creative
     *            adapter will use logic to choose from the available ad content in the ad model.
     */
    protected BaseCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService,
            AdContent adContent) {
        this(lineItem, delegate, reportService, adContent, null);
    }

    /**
     * Creates a BaseCreativeAdapter.
     *
     * @param lineItem the model that represents the ad.
     * @param delegate the delegate, typically an AdSlot implementation.
     * @param reportService the reporting service.
     * @param adContent the model that represents ad content. This is optional, and if null is passed, the creative
     *            adapter will use logic to choose from the available ad content in the ad model.
     */
    protected BaseCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService,
            AdContent adContent, AdConfiguration adConfiguration) {
        mDelegate = delegate;
        // mAd must be assigned before selectAdContent below, which reads it.
        mAd = lineItem;

        if (adContent == null) {
            mContent = selectAdContent();
        } else {
            mContent = adContent;
        }

        mReportService = reportService;
        mAdConfiguration = adConfiguration;
    }

    @Override
    public void destroyAd() {
        // Only the delegate is released. A later click is still reported, but no URL is opened.
        mDelegate = null;
    }

    /**
     * In response to a click, open the redirect URL and report the click to the ad server.
     */
    protected void doClick() {
        String redirect = mAd.getRedirectURL();

        // Opening the URL and notifying the delegate need both a non-empty redirect and a live
        // delegate. The click is reported to the server in every case, even with an empty or null
        // redirect.
        if (!TextUtils.isEmpty(redirect) && mDelegate != null) {
            mDelegate.openURL(redirect);
            mDelegate.onClickedAd(this);
        }

        mReportService.reportClick(mAd, redirect);
    }

    @Override
    public String getAdGroupId() {
        return Long.toString(mAd.getLineItemId());
    }

    @Override
    public String getAdGroupName() {
        return mAd.getAdSlotName();
    }

    public LineItem.AdSlotType getAdSlotType() {
        return mAd.getAdSlotType();
    }

    @Override
    public String getAdUnitFormat() {
        // Banner and any unlisted type give null.
        switch (mAd.getAdSlotType()) {
            case Rewarded:
                return "Rewarded Video";
            case Interstitial:
            case Prestitial:
                return "Interstitial";
        }

        return null;
    }

    @Override
    public int getClientId() {
        // Reports 0 when the adapter was built without a configuration.
        return mAdConfiguration == null ? 0 : mAdConfiguration.getClientId();
    }

    @Override
    public View getContent() {
        return null;
    }

    @Override
    public String getCountry() {
        return "";
    }

    @Override
    public String getCreativeId() {
        return getNetworkRequestID();
    }

    CreativeAdapterDelegate getDelegate() {
        return mDelegate;
    }

    @Override
    public int getHeight() {
        return mContent.getHeight();
    }

    @Override
    public String getNetworkName() {
        return AD_NETWORK_TYPE_MELDELIX;
    }

    @Override
    public String getNetworkRequestID() {
        // A creative id of 0 or less counts as absent and gives null. getCreativeId returns this
        // same value.
        if (mAd != null && mAd.getCreativeId() > 0L) {
            return String.valueOf(mAd.getCreativeId());
        }

        return null;
    }

    @Override
    public String getNetworkType() {
        switch (mAd.getAdSlotType()) {
            case Rewarded:
                return AD_NETWORK_TYPE_MELDELIX_REWARDED;
            case Interstitial:
                return AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL;
            case Prestitial:
                return AD_NETWORK_TYPE_MELDELIX_PRESTITIAL;
            case Banner:
                return AD_NETWORK_TYPE_MELDELIX_BANNER;
        }

        // Slot types not listed above fall back to the plain network name.
        return AD_NETWORK_TYPE_MELDELIX;
    }

    @Override
    public String getPrecision() {
        return PUBLISHER_DEFINED;
    }

    public String getRequestId() {
        return mAd.getRequestId();
    }

    @Override
    public Double getRevenue() {
        // CPM is the price per thousand impressions, so this is the value of one impression.
        // Example: a CPM of 2.5 gives 0.0025.
        return (mAd.getCPM() / 1000.0);
    }

    public String getVic() {
        return mContent.getVic();
    }

    @Override
    public int getWidth() {
        return mContent.getWidth();
    }

    @Override
    public boolean isAdTranslucent() {
        return false;
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    @Override
    public boolean isSafeToReuse() {
        return false;
    }

    /**
     * By default, a {@link CreativeAdapter} is safe to rotate. Derived adapters can change this attribute.
     */
    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    @Override
    public void onCallerActivityPause() {

    }

    @Override
    public void onCallerActivityResume() {

    }

    @Override
    public void onCloseAllowedChanged() {
        // The close button follows the delegate's current answer. This does nothing until the
        // adapter has a container, or after destroyAd has dropped the delegate.
        if (mContainer != null && mDelegate != null) {
            if (mDelegate.isCloseAllowed()) {
                mContainer.showCloseButton();
            } else {
                mContainer.hideCloseButton();
            }
        }
    }

    @Override
    public void onReusedAd(LineItem ad) {
        return;
    }

    @Override
    public void requestClose() {
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    @Override
    public void showDirectAd(String options) {

    }

    @Override
    public void showToast(String message, int durationInSeconds) {
        // Optional to implement. Default: NO-OP.
    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = new AdValidation();

        // Fails only when no usable content was given or found at construction.
        if (mContent == null) {
            validation.errorMessage = "ad response had no content";
        }

        return validation;
    }
}
