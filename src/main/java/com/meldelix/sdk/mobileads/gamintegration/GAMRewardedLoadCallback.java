/*
 * Receives the result of the rewarded ad load started by the adapter and writes it back into the
 * adapter's fields. On success it stores the ad and tells the delegate. It then registers a
 * paid-event listener and the full-screen callback on that ad. On failure it clears the ad and
 * reports a formatted error string.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;

class GAMRewardedLoadCallback extends RewardedAdLoadCallback
{
	final GAMRewardedCreativeAdapter adapter;

	GAMRewardedLoadCallback(GAMRewardedCreativeAdapter adapter)
	{
		super();
		this.adapter = adapter;
	}

	@Override
	public void onAdFailedToLoad(LoadAdError loadAdError)
	{
		String errorStr = String.format(Locale.getDefault(), "domain: %s, code: %d, message: %s",
				loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
		AdLog.e(GAMRewardedCreativeAdapter.LOG_TAG, "onAdFailedToLoad, error = " + errorStr);
		// With no delegate the method returns before clearing mRewardedAd, so the field keeps
		// whatever it held.
		if (null == adapter.mDelegate)
		{
			return;
		}
		adapter.mRewardedAd = null;
		adapter.mDelegate.onFailedToLoadAd(adapter, errorStr);
	}

	@Override
	public void onAdLoaded(RewardedAd rewardedAd)
	{
		AdLog.d(GAMRewardedCreativeAdapter.LOG_TAG, "onAdLoaded");
		// Stored before the delegate is notified, so a delegate that reacts by calling
		// showDirectAd finds the ad ready.
		adapter.mRewardedAd = rewardedAd;
		if (adapter.mDelegate != null)
		{
			adapter.mDelegate.onLoadedAd(adapter);
		}

		adapter.mRewardedAd.setOnPaidEventListener((revenueData) ->
		{
			// Kept for getRevenueData; each paid event overwrites the previous value.
			adapter.mRevenueData = revenueData;

			AdLog.i(GAMRewardedCreativeAdapter.LOG_TAG, String.format(Locale.getDefault(),
					"Paid event of value %d microcents in currency %s of precision %s%n"
							+ " occurred for ad unit %s from ad network %s.",
					revenueData.getValueMicros(),
					revenueData.getCurrencyCode(),
					revenueData.getPrecisionType(),
					adapter.mRewardedAd.getAdUnitId(),
					adapter.mRewardedAd.getResponseInfo().getMediationAdapterClassName()));
			if (adapter.mDelegate != null)
			{
				adapter.mDelegate.onReceivedIlrd();
			}
		});

		// Passing this load callback gives the full-screen handler its route back to the adapter.
		adapter.mRewardedAd.setFullScreenContentCallback(new GAMRewardedFullScreenCallback(this));
	}
}
