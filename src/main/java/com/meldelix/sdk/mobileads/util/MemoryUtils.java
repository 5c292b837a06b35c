/*
 * Collects process and device memory figures from ActivityManager, Debug and the Java runtime, and
 * converts byte counts to megabytes with MegabyteInBytes. getPSSforProcess finds running processes
 * by name and reads their PSS and dirty-page totals, which both AdLog.m and
 * getWithinMemoryThresholdInfo rely on. getWithinMemoryThresholdInfo combines these totals with
 * heap sizes and the system low-memory threshold into a map. That map holds a JSON message and a
 * flag from comparing free memory with the margin from MeldelixAdsManager. All methods are static
 * and no state is kept between calls.
 */
package com.meldelix.sdk.mobileads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dumps memory stats which can be used for instrumentation purposes
 */
public class MemoryUtils {

  public static final boolean LOGGING_ENABLED = true;
  public static final String TAG = "MEMORY_LOG";
  public static final int kilobyteInBytes = 1024;
  /**
   * This is a float, so dividing a long byte count by it gives fractional megabytes: 3145728 bytes
   * becomes 3.0.
   */
  public static final float MegabyteInBytes = kilobyteInBytes * kilobyteInBytes;
  public static final String TOTAL_PSS = "TOTAL_PSS";
  public static final String TOTAL_PRIVATE_DIRTY = "TOTAL_PRIVATE_DIRTY";
  public static final String TOTAL_SHARED_DIRTY = "TOTAL_SHARED_DIRTY";
  public static final String IS_WITHIN_MEMORY_THRESHOLD = "IS_WITHIN_MEMORY_THRESHOLD";
  public static final String USED_PSS = "USED_PSS";
  public static final String AVAILABLE_PSS = "AVAILABLE_PSS";
  public static final String MESSAGE = "MESSAGE";
  public static final String THRESHOLD_PSS = "THRESHOLD_PSS";
  public static final String TOTAL_DEVICE_MEM = "TOTAL_DEVICE_MEM";

  public static ActivityManager getActivityManager(Context context) {
    return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
  }

  /**
   * Returns the most heap, in bytes, that the runtime will try to use.
   */
  public static long getMaxRuntimeHeapBeforeError(Context context) {
    ActivityManager actManager = getActivityManager(context);
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    actManager.getMemoryInfo(memInfo);
    return Runtime.getRuntime().maxMemory();
  }

  /**
   * The Android Memory Profiler separates out Java-based allocations and native allocations
   */
  public static long getNativeHeapAllocatedSize() {
    return Debug.getNativeHeapAllocatedSize();
  }

  public static long getNativeHeapSize() {
    return Debug.getNativeHeapSize();
  }

  public static long getNativeHeapFreeSize() {
    return Debug.getNativeHeapFreeSize();
  }

  public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
    ActivityManager actManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    actManager.getMemoryInfo(memInfo);
    return memInfo;
  }

  /**
   * Used heap in bytes: the heap currently reserved minus its free part.
   */
  public static long getRuntimeAllocatedHeap() {
    return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
  }

  public static long getRuntimeTotalHeap() {
    return Runtime.getRuntime().totalMemory();
  }

  /**
   * Approximate per-application heap limit in megabytes
   * */
  public static int getIdealHeapUseSize(Context context) {
    // ActivityManager reports this value in megabytes, unlike the byte counts elsewhere in this
    // class.
    return getActivityManager(context).getMemoryClass();
  }

  /**
   * availMem, totalMem and threshold are in bytes, and each accessor below makes a fresh
   * ActivityManager query.
   */
  public static long getAvailableMemory(Context context) {
    return getMemoryInfo(context).availMem;
  }

  public static long getTotalMemory(Context context) {
    return getMemoryInfo(context).totalMem;
  }

  public static long getLowMemoryThreshold(Context context) {
    return getMemoryInfo(context).threshold;
  }

  public static boolean isLowMemory(Context context) {
    return getMemoryInfo(context).lowMemory;
  }

  /**
   * Returns 0 on platform levels before Jelly Bean, where totalMem does not exist.
   */
  public static long getDevicePhysicalRAM(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      ActivityManager actManager = getActivityManager(context);
      ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
      actManager.getMemoryInfo(memInfo);
      return memInfo.totalMem;
    }
    return 0;
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }

  public static String getDeviceOS() {
    return Build.VERSION.RELEASE;
  }

  /**
   * Returns PSS info for processes whose name contains the given name. TOTAL_PSS is the amount
   * of memory that the process is using (RAM). Other values give you a break up of what is sharable.
   */
  public static HashMap<String, Long> getPSSforProcess(Context context, String processName) {
    ActivityManager manager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    HashMap<String, Long> processPMems = new HashMap<>();
    Boolean processNameFound = false;

    List<ActivityManager.RunningAppProcessInfo> processes =
            manager.getRunningAppProcesses();
    TreeMap<Integer, String> pidMap = new TreeMap<>();
    // Matching is by substring, so secondary processes such as "pkg:remote" are collected too. The
    // TreeMap keeps them ordered by pid.
    for (ActivityManager.RunningAppProcessInfo info : processes) {
      if (info.processName.contains(processName)) {
        pidMap.put(info.pid, info.processName);
        processNameFound = true;
      }
    }

    // Throws instead of returning an empty map when no process name contains the given name.
    if (!processNameFound) {
      throw new RuntimeException("Could not find Process with name" + processName);
    }

    for (int pid : pidMap.keySet()) {
      int pids[] = {pid};
      android.os.Debug.MemoryInfo[] memoryInfoArray =
              manager.getProcessMemoryInfo(pids);
      // Each pid overwrites the same three keys. With several matching processes, the map
      // therefore ends up with the figures of the highest pid, which comes last in ascending
      // order.
      for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
        // unit of measurement for each of these values is kb
        processPMems.put(TOTAL_PRIVATE_DIRTY,
                (long) pidMemoryInfo.getTotalPrivateDirty() * kilobyteInBytes);
        processPMems.put(TOTAL_SHARED_DIRTY,
                (long) pidMemoryInfo.getTotalSharedDirty() * kilobyteInBytes);
        // Debug.MemoryInfo reports kilobytes, so multiplying by 1024 stores bytes. For example,
        // 51200 KB becomes 52428800 bytes, which the megabyte division later turns into 50.0.
        processPMems.put(TOTAL_PSS, (long) pidMemoryInfo.getTotalPss() * kilobyteInBytes);
      }
    }

    return processPMems;
  }

  /**
   * Collects memory usage info and whether the available memory is above the configured threshold
   */
  public static HashMap<String, Object> getWithinMemoryThresholdInfo(Context context, String event) {
    HashMap<String, Object> processMemInfo = new HashMap<>();
    // A configured margin, compared below against megabyte values.
    long memInfoThreshold = MeldelixAdsManager.getMemoryThreshold();
    DecimalFormat df = new DecimalFormat("#.00");
    df.setRoundingMode(RoundingMode.CEILING);

    // The RuntimeException from getPSSforProcess passes through if the app's own process is not
    // found.
    HashMap<String, Long> pssMetrics = getPSSforProcess(context, context.getPackageName());

    float availableMemory = getAvailableMemory(context)/MegabyteInBytes;
    float memoryThreshold = getLowMemoryThreshold(context)/MegabyteInBytes;
    float totalDeviceMemory = getTotalMemory(context)/MegabyteInBytes;

    // Process PSS in megabytes, used for the "Percent Used Memory" entry.
    float memoryUsed = pssMetrics.get(TOTAL_PSS)/MegabyteInBytes;
    float heapMemoryUsed = getNativeHeapAllocatedSize()/MegabyteInBytes;
    float totalAvailableHeap = getNativeHeapSize()/MegabyteInBytes;
    float vmHeapAllocatedSize = getRuntimeAllocatedHeap()/MegabyteInBytes;
    float vmHeapMax = getRuntimeTotalHeap()/MegabyteInBytes;


    JSONObject message = new JSONObject();
    // A JSON or null-pointer failure here only leaves the message incomplete; the map below is
    // still filled in.
    try {
      message.put("Low Memory State", isLowMemory(context));
      message.put("Available Memory (RAM) (MB)", df.format(availableMemory));
      // Values are stored as strings with two decimals, rounded upward.
      message.put("Total Process PSS (RAM) (MB)", df.format(pssMetrics.get(TOTAL_PSS)/MegabyteInBytes));
      message.put("Shared Dirty Process PSS (RAM) (MB)", df.format(pssMetrics.get(TOTAL_SHARED_DIRTY)/MegabyteInBytes));
      message.put("Private Dirty Process PSS (RAM) (MB)", df.format(pssMetrics.get(TOTAL_PRIVATE_DIRTY)/MegabyteInBytes));
      message.put("Native Heap Allocated (MB)", df.format(heapMemoryUsed));
      message.put("Native Heap Usage Percentage (%)", df.format(heapMemoryUsed/totalAvailableHeap * 100));
      message.put("Runtime Heap Available Percent (%)", df.format(vmHeapAllocatedSize/vmHeapMax * 100));
      message.put("Runtime Heap Available Size (MB)", df.format(vmHeapAllocatedSize));
      message.put("Native Heap Available Size (MB)", df.format(totalAvailableHeap));
      message.put("Percent Used Memory", df.format(memoryUsed));
      message.put("Low Memory Threshold", df.format(memoryThreshold));
      message.put("OS", getDeviceOS());
      message.put("Device", getDeviceModel());
      message.put("Event", event);

    } catch (JSONException e) {
      AdLog.e(TAG, "JSON exception putting memory usage information in message");
    } catch (NullPointerException e) {
      AdLog.e(TAG, "Nullpointer exception putting memory usage information in message");
    }

    // True when free RAM above the system low-memory threshold exceeds the configured margin. With
    // 1500 MB available, a 216 MB threshold and a margin of 1000, the excess is 1284, which is
    // above 1000, so the flag is true.
    processMemInfo.put(IS_WITHIN_MEMORY_THRESHOLD, ((availableMemory - memoryThreshold) > memInfoThreshold));
    // The long casts drop the fraction, so 49.9 MB is stored as 49.
    processMemInfo.put(USED_PSS, (long) (pssMetrics.get(TOTAL_PSS) / MegabyteInBytes));
    processMemInfo.put(AVAILABLE_PSS, (long) (getAvailableMemory(context) / MegabyteInBytes));
    processMemInfo.put(MESSAGE, message.toString());
    processMemInfo.put(THRESHOLD_PSS, (long) (memoryThreshold));
    processMemInfo.put(TOTAL_DEVICE_MEM, (long) (totalDeviceMemory));
    return processMemInfo;
  }
}
