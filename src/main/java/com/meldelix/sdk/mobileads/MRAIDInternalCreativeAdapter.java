/*
 * An MRAID creative adapter that turns on internal features and supplies the delegate given at
 * construction; loading is left entirely to the parent class.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

public class MRAIDInternalCreativeAdapter extends MRAIDCreativeAdapter {

    //Facebook delegate
    private FacebookDelegate mFacebookDelegate = null;

    MRAIDInternalCreativeAdapter(LineItem lineItem, MRAIDWebView.PlacementType placementType,
                        CreativeAdapterDelegate delegate, FacebookDelegate facebookDelegate, AdReportService adReportService) {
        super(lineItem, placementType, delegate, adReportService);
        mFacebookDelegate = facebookDelegate;
    }

    @Override
    public void loadAd(final Context context) {
        super.loadAd(context);
    }

    @Override
    protected boolean supportsInternalFeatures() {
        // Always true, so the parent class's internal-feature handling is enabled for this
        // adapter.
        return true;
    }

    @Override
    protected FacebookDelegate getFacebookDelegate() {
        // Returns the delegate passed to the constructor, which may be null.
        return mFacebookDelegate;
    }
}
