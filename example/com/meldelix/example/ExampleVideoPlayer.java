/*
 * A Robolectric shadow for VideoView that fires the prepared and completion listeners on the main
 * looper. setVideoURI posts onPrepared at once. start first drops anything still pending and then
 * posts onCompletion 1000 ms later, so each start restarts the countdown.
 */
package com.meldelix.example;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Plays the video player under Robolectric, whose VideoView plays nothing: a video set on a view is
 * prepared on the main looper, and a started video plays to its end one second later.
 */
@Implements(VideoView.class)
public class ExampleVideoPlayer extends ShadowVideoView {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        mHandler.post(() -> getOnPreparedListener().onPrepared(null));
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        // Clears every pending post from this handler, including an onPrepared that has not yet
        // run.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> getOnCompletionListener().onCompletion(null), 1000);
    }
}
