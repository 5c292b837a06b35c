/*
 * Builds event records for reporting: the constructor stamps the wall-clock time and toJSON wraps
 * name, time and arguments into one object; the nested enums name the states and causes events
 * carry, and UnfulfilledBitmask packs cause codes into a hex string.
 */
package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reported event: its name, the time it was made (ms since the epoch) and the arguments of
 * the report call that made it.
 */
public class AdEvent {
  private static final String LOG_TAG = AdEvent.class.getSimpleName();

  public enum DisplayState {
    Idle, Waiting, Opening, Displayed
  }

  public enum RestartState {
    Never, Loading, Complete
  }

  public enum DiscardCause {
    PrecacheExpired, Destroyed
  }

  public enum MemoryState {
    BeforePrecache, AfterPrecache, BeforeShow, AfterShow
  }

  public enum FailedAdCause {
    NoAd, LoadFailed, Unfulfilled, AdAbandoned, DisplayFailed, MemoryThreshold
  }

  public enum FailedLoadAdCause {
    NoSelectAdsResult, InvalidSelectAdsResult, Unfulfilled, LoadLineItemFailed, Timeout, MemoryThreshold,
    LoadingContinued, AdAbandoned;

    /** The cause as the game hears it: the constant's name starting in lower case. */
    public final String causeString;

    FailedLoadAdCause() {
      // Lower-cases only the first character, so NoSelectAdsResult becomes "noSelectAdsResult".
      causeString = Character.toLowerCase(name().charAt(0)) + name().substring(1);
    }
  }

  public enum FailedLoadLineItemCause {
    InvalidLineItem, InvalidContent, ContentUnsupported, LoadContentFailed, LoadContentTimeout, ProviderFailed,
    AdAbandoned
  }

  public enum FailedSelectAdsCause {
    Offline, Http, AuthException, AuthExpired, NoData, InvalidData
  }

  /**
   * Why a slot went unfulfilled: bit n set means cause n (0 to 63). The mask is written as an
   * unsigned hexadecimal number without prefix, the form the ad engine sends (causes 0 and 28 give
   * "10000001").
   */
  public static class UnfulfilledBitmask {
    private long mBits;

    public UnfulfilledBitmask() {
    }

    public UnfulfilledBitmask(String serverMask) {
      // parseUnsignedLong with radix 16 accepts either letter case and values up to 64 bits; null,
      // empty, non-hex or larger input throws NumberFormatException.
      mBits = Long.parseUnsignedLong(serverMask, 16);
    }

    public void addCauseCode(int cause) {
      // Java takes a long shift count modulo 64, so only causes 0 to 63 set distinct bits; adding
      // causes 3 and 4 gives 0x18.
      mBits |= 1L << cause;
    }

    public String getBitmask() {
      // Unsigned, lower case, no leading zeros: causes 3 and 4 give "18", and a mask with no
      // causes gives "0".
      return Long.toHexString(mBits);
    }
  }

  private final String mName;
  private final long mTime;
  private final JSONObject mArgs;

  public AdEvent(String name, JSONObject args) {
    mName = name;
    mTime = System.currentTimeMillis();
    mArgs = args;
  }

  /**
   * @return {"name": ..., "time": ..., "args": {...}}, as the report call sends it.
   */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      json.put("name", mName);
      json.put("time", mTime);
      // With a null value, JSONObject.put drops the key, so a null name or args is left out rather
      // than written as null.
      json.put("args", mArgs);
    } catch (JSONException e) {
      AdLog.e(LOG_TAG, "Cannot write event " + mName, e);
    }
    return json;
  }
}
