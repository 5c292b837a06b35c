/*
 * Declares what each mediation platform implementation provides: setting the AdsILRDDelegate,
 * pre-initializing network SDKs, initializing with the app context, ads delegate, report service,
 * ad revenue flag and the two context objects, and initializeSdkIfNecessary.
 */
package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.AdsILRDDelegate;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.MoPubPreinitContext;

/**
 * Starts the ad network SDK of one mediation platform.
 */
public interface Mediator
{
	void setAdsILRDDelegate(AdsILRDDelegate adsILRDDelegate);

	void preInitializeNetworkSdks();

	void initialize(Context context, MoPubPreinitContext moPubPreinitContext, AdsDelegate adsDelegate,
			AdReportService reportService, boolean adRevenueEnabled, MediatorContext mediatorContext);

	void initializeSdkIfNecessary();
}
