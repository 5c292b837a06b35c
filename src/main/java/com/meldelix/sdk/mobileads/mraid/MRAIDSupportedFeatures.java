/*
 * Reads the telephony flag once, when built, and reports it through toJSON for sms and tel. Later
 * calls reuse the stored flag, and each call builds a new JSON object.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The MRAID features this device supports, as the page's mraid.supports() answers them. sms and
 * tel need telephony; calendar and storePicture have no command here, so they are never
 * supported; the web view plays inline video.
 */
public class MRAIDSupportedFeatures {
    private final boolean mTelephony;

    public MRAIDSupportedFeatures(final Context context) {
        mTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * @return feature name to supported, e.g. {"sms":false,"tel":false,"calendar":false,...}.
     */
    public JSONObject toJSON() {
        // The map is a HashMap, so the key order of the JSON text is not fixed; only the names and
        // values are.
        final Map<String, Boolean> features = new HashMap<>();
        features.put("sms", mTelephony);
        features.put("tel", mTelephony);
        features.put("calendar", false);
        features.put("storePicture", false);
        features.put("inlineVideo", true);
        return new JSONObject(features);
    }
}
