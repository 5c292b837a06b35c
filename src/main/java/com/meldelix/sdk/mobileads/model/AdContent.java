/*
 * Parses one content entry from JSON into immutable fields through a private constructor reached
 * only by fromJSON.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One piece of a line item's content: an image or page URL (CONTENT), a third-party ad unit
 * (THIRDPARTY, unit id in vic) or an offer image (BRANDED_ASSET).
 */
public class AdContent {
  public enum ContentClass {
    THIRDPARTY, CONTENT, BRANDED_ASSET
  }

  private final ContentClass mContentClass;
  private final String mPayload;
  private final String mVic;
  private final int mWidth;
  private final int mHeight;

  private AdContent(JSONObject json) throws JSONException {
    // contentClass is required: a missing key throws JSONException, and the name must match a
    // constant exactly, case included.
    mContentClass = ContentClass.valueOf(json.getString("contentClass"));
    // optString gives the empty string, not null, when payload or vic is missing.
    mPayload = json.optString("payload");
    mVic = json.optString("vic");
    // Missing width or height read as 0, so 0 cannot be told apart from absent.
    mWidth = json.optInt("width");
    mHeight = json.optInt("height");
  }

  /**
   * Reads the content from the ad engine's JSON; an unknown contentClass throws
   * IllegalArgumentException.
   */
  public static AdContent fromJSON(JSONObject json) throws JSONException {
    return new AdContent(json);
  }

  public ContentClass getContentClass() {
    return mContentClass;
  }

  public String getPayload() {
    return mPayload;
  }

  public String getVic() {
    return mVic;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }
}
