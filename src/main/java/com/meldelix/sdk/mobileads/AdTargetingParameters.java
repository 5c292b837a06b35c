/*
 * Callers add, remove or clear string and number values by key, then copy them into a HashMap or a
 * JSONObject for a request. Both copies write the raw mValue, so each value keeps its Java type.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Targeting parameters by key, kept in the order they were first added.
 */
public class AdTargetingParameters {
  private static final String LOG_TAG = AdTargetingParameters.class.getSimpleName();
  /**
   * A repeated add replaces the value but keeps the key's first position: adding a, then b, then a
   * again gives the order a, b.
   */
  private final Map<String, AdTargetingValue> mParameters = new LinkedHashMap<>();

  public void add(String key, AdTargetingValue value) {
    mParameters.put(key, value);
  }

  public void remove(String key) {
    mParameters.remove(key);
  }

  public void removeAll() {
    mParameters.clear();
  }

  /**
   * Puts each parameter's raw value (String, Number or Boolean) into the map.
   */
  public void addToMap(HashMap<String, Object> map) {
    for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
      // An entry already in the map under the same key is overwritten.
      map.put(entry.getKey(), entry.getValue().mValue);
    }
  }

  /**
   * Puts each parameter into the JSON object, after the keys it already holds.
   */
  public void addToJSON(JSONObject json) {
    for (Map.Entry<String, AdTargetingValue> entry : mParameters.entrySet()) {
      try {
        // The try sits inside the loop, so a value that put rejects, such as a NaN number, is
        // logged and skipped while later keys still go in.
        json.put(entry.getKey(), entry.getValue().mValue);
      } catch (JSONException e) {
        AdLog.e(LOG_TAG, "Cannot add targeting parameter " + entry.getKey(), e);
      }
    }
  }

  @Override
  public String toString() {
    return mParameters.toString();
  }
}
