/*
 * A JUnit test under the Robolectric runner builds the game's activity, brings it up with setup(),
 * and hands it to ExampleGame.run. The two @Config shadows stand in for WebView and VideoView for
 * the whole test.
 */
package com.meldelix.example;

import android.app.Activity;

import com.beldevo.activity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs ExampleGame once under Robolectric, in the game's Unity activity, with ExampleWebEngine
 * playing the web engine and ExampleVideoPlayer the video player. It asserts nothing; the example prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleWebEngine.class, ExampleVideoPlayer.class})
public class ExampleRunner {

    @Test
    public void runExample() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ExampleGame.run(activity);
    }
}
