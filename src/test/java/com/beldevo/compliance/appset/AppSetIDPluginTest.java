/*
 * Runs AppSetIDPlugin under Robolectric, clearing its static flags, its id and the Unity current
 * activity before each test. One test checks that preLoad starts loading, finishes once the main
 * looper drains, and then keeps the same id without loading again. The other checks that preLoad
 * fails while no UnityPlayerActivity has been built, and succeeds on a later call after one is.
 */
package com.beldevo.compliance.appset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.beldevo.activity.UnityPlayerActivity;
import com.google.android.gms.appset.AppSetIdInfo;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppSetIDPluginTest {
  @Before
  public void resetPlugin() throws Exception {
    // The plug-in keeps its state in static fields, as Unity loads it once per process.
    for (String name : new String[] {"_loading", "_loaded", "_failed"}) {
      setStatic(name, false);
    }
    setStatic("_id", null);
    // Cleared so each test starts with no current Unity activity.
    UnityPlayer.currentActivity = null;
  }

  @Test
  public void preLoadFetchesTheAppScopedIdOnce() {
    Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    AppSetIDPlugin.preLoad();
    assertTrue(AppSetIDPlugin.isLoading());
    // Running the main looper's queued tasks delivers the asynchronous fetch result, after which
    // the plug-in must report loaded.
    Shadows.shadowOf(Looper.getMainLooper()).idle();

    assertTrue(AppSetIDPlugin.isLoaded());
    assertFalse(AppSetIDPlugin.getId().isEmpty());
    assertEquals(AppSetIdInfo.SCOPE_APP, AppSetIDPlugin.getScope());

    String first = AppSetIDPlugin.getId();
    AppSetIDPlugin.preLoad();
    // A second preLoad that leaves the plug-in not loading and keeps the same id shows the cached
    // id is reused.
    assertFalse(AppSetIDPlugin.isLoading());
    assertEquals(first, AppSetIDPlugin.getId());
  }

  @Test
  public void preLoadWithoutActivityFailsAndCanBeRetried() {
    AppSetIDPlugin.preLoad();
    assertTrue(AppSetIDPlugin.isFailed());
    assertFalse(AppSetIDPlugin.isLoading());

    Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    AppSetIDPlugin.preLoad();
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertFalse(AppSetIDPlugin.isFailed());
    assertTrue(AppSetIDPlugin.isLoaded());
  }

  private static void setStatic(String name, Object value) {
    try {
      Field field = AppSetIDPlugin.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    } catch (ReflectiveOperationException e) {
      // A missing or renamed field fails the test instead of leaving stale state.
      throw new AssertionError(e);
    }
  }
}
