/*
 * Sends SDK log messages to Logcat under one fixed tag. Every level except error is gated on a
 * global switch, and messages longer than 4000 characters are split across several Logcat entries.
 * It can also print memory statistics gathered through MemoryUtils.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;

public class AdLog {
    /**
     * Only m reads this flag, and sEnabled must also be set before m prints anything.
     */
    private static boolean sMemoryLogEnabled = false;
    private static boolean sEnabled;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setMemoryLogEnabled(boolean enabled) {
        sMemoryLogEnabled = enabled;
    }

    public static boolean isMemoryLogEnabled() {
        return sMemoryLogEnabled;
    }

    /**
     * Error messages are written whether or not logging is enabled.
     */
    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (sEnabled) {
            log(Log.DEBUG, tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (sEnabled) {
            log(Log.VERBOSE, tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sEnabled) {
            log(Log.WARN, tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnabled) {
            log(Log.INFO, tag, msg);
        }
    }

    /**
     * Every public level ends up here, so Logcat always sees the tag "[ZADE]" and the caller's tag
     * becomes a message prefix, such as "Ads: msg".
     */
    private static void log(int priority, String tag, String msg) {
        log(priority, "[ZADE]", tag + ": " + msg, null);
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        if (tr != null) {
            msg += "\n" + Log.getStackTraceString(tr);
        }

        // Logcat truncates long messages, so print in chunks
        int maxLogSize = 4000;
        int msgLength = msg.length();
        // Prints the first chunk of up to 4000 characters and recurses on the rest. For a
        // 9000-character message, 4000 are printed and the remaining 5000 go back through the
        // three-argument log. There they gain the "[ZADE]: " prefix (5008 characters) and 4000 are
        // printed. The last 1008 gain the prefix again and print as 1016.
        Log.println(priority, tag, msg.substring(0, Math.min(msgLength, maxLogSize)));
        if (msgLength > maxLogSize) {
            log(priority, tag, msg.substring(maxLogSize));
        }
    }

    public static void m(String tag, String label, Context context) {
        // Needs both setEnabled(true) and setMemoryLogEnabled(true). It throws a RuntimeException
        // if no running process name contains the app's package name.
        if (sEnabled && sMemoryLogEnabled) {
            // Rounds upward to two decimals: 12.341 formats as "12.35", and 0.5 as ".50" because
            // the integer digit is optional.
            DecimalFormat df = new DecimalFormat("#.00");
            df.setRoundingMode(RoundingMode.CEILING);

            float heapMemoryUsed = MemoryUtils.getNativeHeapAllocatedSize()/MemoryUtils.MegabyteInBytes;
            float totalAvailableHeap = MemoryUtils.getNativeHeapSize()/MemoryUtils.MegabyteInBytes;
            float vmHeapAllocatedSize = MemoryUtils.getRuntimeAllocatedHeap()/MemoryUtils.MegabyteInBytes;
            float vmHeapMax = MemoryUtils.getRuntimeTotalHeap()/MemoryUtils.MegabyteInBytes;
            HashMap<String, Long> pssMetrics = MemoryUtils.getPSSforProcess(context, context.getPackageName());

            float availableMemory = MemoryUtils.getAvailableMemory(context)/MemoryUtils.MegabyteInBytes;
            float memoryUsed = pssMetrics.get(MemoryUtils.TOTAL_PSS)/MemoryUtils.MegabyteInBytes;

            log(Log.INFO, tag, "Memory Log for: " + label);
            // Each line shows used over capacity in megabytes, followed by the ratio as a
            // percentage.
            log(Log.INFO, tag, "Native Heap Allocation: " + df.format(heapMemoryUsed) + "MB / " + df.format(totalAvailableHeap) + "MB [" + df.format(heapMemoryUsed/totalAvailableHeap * 100) + "%]");
            log(Log.INFO, tag, "VM Heap Allocation: " + df.format(vmHeapAllocatedSize) + "MB / " + df.format(vmHeapMax) + "MB [" + df.format(vmHeapAllocatedSize/vmHeapMax * 100) + "%]");
            log(Log.INFO, tag, "PSS Usage for this Process:" + df.format(memoryUsed) + "MB / " + df.format(availableMemory) + "MB [" + df.format(memoryUsed/availableMemory * 100) + "%]");
        }
    }
}
