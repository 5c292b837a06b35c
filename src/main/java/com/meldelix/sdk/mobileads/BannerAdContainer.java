/*
 * Acts as the AdContainer for a banner: showAd swaps in one ad view at a time and closeAd empties
 * it. Window attach, window detach and visibility changes all feed updateVisibility.
 * updateVisibility keeps the last state in mVisible and tells the delegate only when that state
 * changes. The close-button calls do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * The view the game puts in its layout for a banner slot. It shows the ad view of the current
 * creative and tells its delegate when it becomes visible (attached to a window and shown) or
 * hidden.
 */
public class BannerAdContainer extends FrameLayout implements AdContainer {

	private static final String LOG_TAG = BannerAdContainer.class.getSimpleName();

	private BannerAdContainerDelegate mDelegate;
	/**
	 * The last state passed to the delegate; it starts false, so a container first seen visible
	 * reports exactly one shown event.
	 */
	private boolean mVisible = false;

	public BannerAdContainer(Context context) {
		super(context);
	}

	/**
	 * The delegate is told at once when the container is already visible.
	 */
	public void setDelegate(BannerAdContainerDelegate delegate) {
		mDelegate = delegate;
		// Reset so the new delegate always hears the current state. If the container is visible
		// now, updateVisibility sees a change and reports it; if not, it returns without a call.
		mVisible = false;
		updateVisibility(isAttachedToWindow() && isShown());
	}

	/**
	 * The new ad view replaces the one on screen.
	 */
	@Override
	public void showAd(View view) {
		// Removing first keeps at most one ad view in the container; a null view leaves it empty.
		removeAllViews();
		if (view != null) {
			addView(view);
		}
	}

	@Override
	public void closeAd() {
		removeAllViews();
	}

	@Override
	public void showCloseButton() {
		// a banner has no close button
	}

	@Override
	public void hideCloseButton() {
		// a banner has no close button
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The view is attached at this point, so isShown alone decides.
		updateVisibility(isShown());
	}

	@Override
	protected void onDetachedFromWindow() {
		// Reported before super runs, while the view is still attached.
		updateVisibility(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// This fires for changes on this view or any ancestor, so the state is recomputed from
		// scratch instead of read from the visibility argument. Example: a parent set to GONE
		// makes isShown false, so hidden is reported.
		updateVisibility(isAttachedToWindow() && isShown());
	}

	/**
	 * Tells the delegate only when the visibility changes, so repeated events are not passed on.
	 */
	private void updateVisibility(boolean visible) {
		if (mDelegate == null || visible == mVisible) {
			return;
		}

		mVisible = visible;
		AdLog.d(LOG_TAG, "banner container " + (visible ? "visible" : "hidden"));
		// Shown events go view first, then container; hidden events run in the reverse order.
		if (visible) {
			mDelegate.onViewShown();
			mDelegate.onAdContainerVisible(this);
		} else {
			mDelegate.onAdContainerHidden(this);
			mDelegate.onViewHidden();
		}
	}
}
