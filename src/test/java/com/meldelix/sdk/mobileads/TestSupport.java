/*
 * Polls a condition from a test thread and idles the Robolectric main looper between checks, so
 * that callbacks posted there can run. The test fails when the condition stays false for 15
 * seconds of real time. The second helper also moves the looper's clock forward by one second
 * before each check.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/** Waits for work that finishes on other threads and then on the main looper. */
public final class TestSupport {
  private TestSupport() {
  }

  public static void waitFor(String what, BooleanSupplier condition) {
    // The deadline uses wall-clock time, not the looper's clock, so the clock that
    // waitForAsTimePasses moves forward never uses it up.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("Timed out waiting for " + what);
      }
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt ends the wait early without failing the test, and the flag is set again so
        // that the caller can see it.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   * As {@link #waitFor}, and before each check one second passes on the main looper's clock, so delayed work (retries,
   * timeouts) comes due however long the real answers take.
   */
  public static void waitForAsTimePasses(String what, BooleanSupplier condition) {
    waitFor(what, () -> {
      Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      return condition.getAsBoolean();
    });
  }
}
