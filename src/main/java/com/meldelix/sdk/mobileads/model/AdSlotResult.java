/*
 * Parses a slot response into public mutable fields: line items become LineItem objects in array
 * order, lastAd points at the final one, and the optional settings fall back to 0, or to true for
 * shouldRetryLoad.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad engine's answer for one slot: its line items in the order served, and the per-result
 * settings that override the configuration when above 0. Controllers store the line item they
 * are using in {@link #ad}.
 */
public class AdSlotResult {
  public LineItem ad;
  public List<LineItem> ads = new ArrayList<>();
  /** The last served line item; it gets no creative-load timeout. */
  public LineItem lastAd;
  public String requestId;
  /** The server's unfulfilled mask; null when the server sends none. */
  public String serverUnfulfilledBitmask;
  public String errorMessage;
  public boolean shouldRetryLoad;
  public int loadTimeoutSeconds;
  public int loadRetryDurationSeconds;
  public float loadRetryBackoffExponent;

  /**
   * Reads {"lineItems": [...], "unfulfilledBitmask", "errorMessage", "loadTimeoutSeconds",
   * "loadRetryDurationSeconds", "loadRetryBackoffExponent", "shouldRetryLoad" (default true)}.
   */
  public static AdSlotResult fromJSON(JSONObject json, String slotName, String requestId) throws JSONException {
    AdSlotResult result = new AdSlotResult();
    result.requestId = requestId;
    JSONArray lineItems = json.optJSONArray("lineItems");
    // A missing lineItems array leaves ads empty; any entry that is not an object, or whose line
    // item fails to parse, makes the whole result throw.
    for (int i = 0; lineItems != null && i < lineItems.length(); i++) {
      result.ads.add(LineItem.fromJSON(lineItems.getJSONObject(i), slotName, requestId));
    }
    // With one line item, lastAd is the same object as its only entry.
    result.lastAd = result.ads.isEmpty() ? null : result.ads.get(result.ads.size() - 1);
    // isNull is true for a missing key and for JSON null, so both leave the field null instead of
    // the string "null".
    result.serverUnfulfilledBitmask = json.isNull("unfulfilledBitmask") ? null : json.getString("unfulfilledBitmask");
    result.errorMessage = json.isNull("errorMessage") ? null : json.getString("errorMessage");
    // Only an explicit false makes shouldRetryLoad false.
    result.shouldRetryLoad = json.optBoolean("shouldRetryLoad", true);
    result.loadTimeoutSeconds = json.optInt("loadTimeoutSeconds");
    result.loadRetryDurationSeconds = json.optInt("loadRetryDurationSeconds");
    result.loadRetryBackoffExponent = (float) json.optDouble("loadRetryBackoffExponent", 0);
    return result;
  }
}
