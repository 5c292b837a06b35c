/*
 * Hosts an interstitial ad in its own full-screen activity. It builds a FrameLayout holding a
 * hidden close button, resolves its controller from the intent's id and forwards every lifecycle
 * step and close request to that controller. The controller drives the activity back through the
 * AdContainer methods: showAd inserts the ad view, the close-button methods toggle the button and
 * closeAd finishes the activity. When no controller is registered, the activity finishes at once,
 * and the null checks skip every later callback.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Shows an interstitial ad full screen (its manifest theme hides the title and status bars). It
 * is started with the "DELEGATE_ID" extra, the id under which its controller is registered with
 * InterstitialAdContainerDelegateProvider, and tells that controller of its life: created,
 * visible (resume), hidden (pause), close requests (the close button or back) and destroyed.
 */
public class InterstitialActivity extends Activity implements AdContainer {
    private static final String LOG_TAG = InterstitialActivity.class.getSimpleName();

    private InterstitialAdContainerDelegate mDelegate;
    private FrameLayout mLayout;
    private Button mCloseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new FrameLayout(this);
        // The close button stays hidden until the controller allows closing.
        mCloseButton = new Button(this);
        mCloseButton.setText("Close");
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestClose();
            }
        });
        // Gravity.TOP | Gravity.END puts the button in the upper corner. It is added first, and
        // showAd later inserts the ad at index 0, so the button is drawn above the ad.
        mLayout.addView(mCloseButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(mLayout);

        // A missing extra gives -1. Registered ids start at 0 and count up, so that lookup finds
        // nothing and the activity closes.
        mDelegate = InterstitialAdContainerDelegateProvider.getDelegate(getIntent().getIntExtra("DELEGATE_ID", -1));
        if (mDelegate == null) {
            AdLog.e(LOG_TAG, "No controller for this ad, closing");
            finish();
            return;
        }
        mDelegate.onAdContainerCreated(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDelegate != null) {
            mDelegate.onAdContainerVisible(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDelegate != null) {
            mDelegate.onAdContainerHidden(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This still runs after onCreate finished early with no controller, which is why mDelegate
        // is checked for null.
        if (mDelegate != null) {
            mDelegate.onAdContainerDestroyed(this);
        }
    }

    /**
     * Back asks the controller to close rather than closing at once.
     */
    @Override
    public void onBackPressed() {
        requestClose();
    }

    private void requestClose() {
        if (mDelegate != null) {
            mDelegate.onUserRequestedClose(this);
        }
    }

    /**
     * The ad view fills the screen, under the close button.
     */
    @Override
    public void showAd(View view) {
        // Android refuses to add a view that already has a parent, so the ad view is detached from
        // any earlier container first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mLayout.addView(view, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void closeAd() {
        // finish() leads to onPause and onDestroy, so the controller hears hidden and then
        // destroyed after it asks to close.
        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCloseButton() {
        mCloseButton.setVisibility(View.GONE);
    }
}
