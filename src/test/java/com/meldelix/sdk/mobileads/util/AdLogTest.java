/*
 * Checks that AdLog.e splits a long message into Log.e entries of at most 4000 characters,
 * counting only the ERROR entries in Robolectric's ShadowLog.
 */
package com.meldelix.sdk.mobileads.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdLogTest {
  @Test
  public void longMessageIsPrintedInChunksOf4000() {
    // Cleared so that log entries from earlier work in the same run are not counted.
    ShadowLog.clear();
    StringBuilder message = new StringBuilder();
    for (int i = 0; i < 9000; i++) {
      message.append('x');
    }
    // Passes 8995 x's; with the five-character "Tag: " the test expects in front, the text is 9000
    // long. It splits into 4000, then 8 + 3992, then 8 + 1008 = 1016.
    AdLog.e("Tag", message.substring("Tag: ".length()));

    List<Integer> chunks = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.type == Log.ERROR) {
        chunks.add(item.msg.length());
      }
    }
    // Each later chunk starts with the 8-character "[ZADE]: " prefix, so the last one is 1016 long.
    assertEquals(3, chunks.size());
    assertEquals(4000, (int) chunks.get(0));
    assertEquals(4000, (int) chunks.get(1));
    assertEquals(1016, (int) chunks.get(2));
  }
}
