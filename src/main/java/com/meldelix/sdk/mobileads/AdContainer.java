/*
 * Implemented by whatever hosts an ad's view: adapters place their view in it, show or hide its
 * close button, and close it.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * Where a creative adapter shows its ad view, with a close button it can show and hide.
 */
public interface AdContainer {

    void showAd(View view);

    void closeAd();

    Context getContext();

    void showCloseButton();

    void hideCloseButton();
}
