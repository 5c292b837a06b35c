/*
 * Hosts a translucent interstitial in a full-screen dialog, with the same close-button layout as
 * InterstitialActivity. It resolves its controller in the constructor and reports created and
 * visible together right after show. closeAd dismisses the dialog, and onStop then reports hidden
 * followed by destroyed. A controller therefore sees the whole life of the container within one
 * show and dismiss pair.
 */
package com.meldelix.sdk.mobileads;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Shows a translucent interstitial ad in a full-screen dialog over the game's activity, as
 * InterstitialActivity does in an activity of its own. Its controller, registered with
 * InterstitialAdContainerDelegateProvider under the given id, hears that the container was
 * created and is visible once it shows, of close requests (the close button or back), and that it
 * is hidden and destroyed once it is dismissed.
 */
class InterstitialTranslucentDialog extends Dialog implements AdContainer {

    private final InterstitialAdContainerDelegate mDelegate;
    private final FrameLayout mLayout;
    private final Button mCloseButton;

    InterstitialTranslucentDialog(Context context, int delegateId) {
        // The translucent full-screen theme lets the game's activity show through around the ad,
        // with no title bar.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDelegate = InterstitialAdContainerDelegateProvider.getDelegate(delegateId);
        // Not cancelable, so the back key does not dismiss the dialog by itself; back is routed to
        // the controller through onBackPressed instead.
        setCancelable(false);

        mLayout = new FrameLayout(context);
        // The close button stays hidden until the controller allows closing.
        mCloseButton = new Button(context);
        mCloseButton.setText("Close");
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDelegate.onUserRequestedClose(InterstitialTranslucentDialog.this);
            }
        });
        mLayout.addView(mCloseButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(mLayout);
    }

    /**
     * The controller hears of the container once the dialog is showing, so that closeAd can
     * dismiss it at once.
     */
    @Override
    public void show() {
        super.show();
        mDelegate.onAdContainerCreated(this);
        mDelegate.onAdContainerVisible(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hidden comes before destroyed, the same order InterstitialActivity reports through
        // onPause and onDestroy.
        mDelegate.onAdContainerHidden(this);
        mDelegate.onAdContainerDestroyed(this);
    }

    /**
     * Back asks the controller to close rather than closing at once.
     */
    @Override
    public void onBackPressed() {
        mDelegate.onUserRequestedClose(this);
    }

    /**
     * The ad view fills the screen, under the close button.
     */
    @Override
    public void showAd(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Index 0 places the ad beneath the close button added in the constructor.
        mLayout.addView(view, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void closeAd() {
        // dismiss() leads to onStop, which tells the controller the container is hidden and then
        // destroyed.
        dismiss();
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
