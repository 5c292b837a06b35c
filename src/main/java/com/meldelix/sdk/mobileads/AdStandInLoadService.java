/*
 * start takes the context, delegate and client options, and loadAd takes only a context.
 * setAdsDelegate swaps the delegate, and pause, resume and destroy take no arguments.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

/**
 * Loads a stand-in ad at start so its memory use can be profiled.
 */
public interface AdStandInLoadService {

    void start(Context context, AdsDelegate delegate, ClientConfigOptions clientConfigOptions);

    void setAdsDelegate(AdsDelegate delegate);

    void loadAd(Context context);

    void pause();

    void resume();

    void destroy();
}
