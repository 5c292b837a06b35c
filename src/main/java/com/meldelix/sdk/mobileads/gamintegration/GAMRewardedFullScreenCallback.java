/*
 * Forwards full-screen show events of a loaded rewarded ad to the adapter's delegate. It reaches
 * the adapter through the load callback that created it. Dismissal also clears the adapter's held
 * ad, so the same ad cannot be shown a second time.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.meldelix.sdk.mobileads.util.AdLog;

class GAMRewardedFullScreenCallback extends FullScreenContentCallback
{
	final GAMRewardedLoadCallback loadCallback;

	GAMRewardedFullScreenCallback(GAMRewardedLoadCallback loadCallback)
	{
		super();
		this.loadCallback = loadCallback;
	}

	@Override
	public void onAdDismissedFullScreenContent()
	{
		AdLog.d(GAMRewardedCreativeAdapter.LOG_TAG, "onAdDismissedFullScreenContent");
		// Cleared before the delegate is notified, so getNetworkRequestID and getNetworkType
		// return null from then on.
		loadCallback.adapter.mRewardedAd = null;
		if (loadCallback.adapter.mDelegate != null)
		{
			loadCallback.adapter.mDelegate.onCreativeAdapterRequestClose(loadCallback.adapter);
			loadCallback.adapter.mDelegate.onDirectAdClosed(loadCallback.adapter);
		}
	}

	@Override
	public void onAdFailedToShowFullScreenContent(AdError adError)
	{
		AdLog.e(GAMRewardedCreativeAdapter.LOG_TAG, "onAdFailedToShowFullScreenContent");
		// The held ad is left in place here, unlike on dismissal.
		if (loadCallback.adapter.mDelegate != null)
		{
			loadCallback.adapter.mDelegate.onFailedToDisplayDirectAd(loadCallback.adapter);
		}
	}

	@Override
	public void onAdShowedFullScreenContent()
	{
		AdLog.d(GAMRewardedCreativeAdapter.LOG_TAG, "onAdShowedFullScreenContent");
		if (loadCallback.adapter.mDelegate != null)
		{
			loadCallback.adapter.mDelegate.onDisplayedDirectAd(loadCallback.adapter);
		}
	}
}
