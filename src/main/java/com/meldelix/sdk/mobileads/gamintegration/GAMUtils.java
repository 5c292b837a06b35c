/*
 * A static-only helper, its constructor private, that parses comma-joined keyword pairs into a
 * map.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * GAM keyword helpers.
 */
public class GAMUtils {

    private GAMUtils() {
    }

    /**
     * Turns "key:value" pairs joined by commas (the prebid keywords, several bids joined by commas too) into a map.
     * A pair without a key or a ':' is skipped; null or empty gives an empty map.
     */
    public static Map<String, String> convertGAMKeywordsToMap(String keywords) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(keywords)) {
            return map;
        }
        // Each comma piece splits at its first ':' only, so "a:1,b:x:y" gives a=1 and b="x:y"; a
        // repeated key keeps its last value, and both sides are trimmed.
        for (String pair : keywords.split(",")) {
            int separator = pair.indexOf(':');
            if (separator > 0) {
                map.put(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
            }
        }
        return map;
    }
}
