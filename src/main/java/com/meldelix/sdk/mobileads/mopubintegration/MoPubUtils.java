/*
 * Turns a string map into MoPub keyword text and back. Both directions keep the map's iteration
 * order, and parsing builds a LinkedHashMap, so a round trip keeps that order.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts between maps and MoPub keywords: "key:value" pairs joined by commas.
 */
public class MoPubUtils {

    private MoPubUtils() {
    }

    /**
     * Writes key:value pairs in map order with a comma between them, e.g. {a=1, b=2} gives
     * "a:1,b:2"; an empty map gives an empty string.
     */
    public static String convertMapToMoPubKeywords(Map<String, String> map) {
        StringBuilder keywords = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (keywords.length() > 0) {
                keywords.append(',');
            }
            keywords.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return keywords.toString();
    }

    /**
     * A pair without a key or a ':' is skipped; null or empty gives an empty map. The map can be changed.
     */
    public static Map<String, String> convertMoPubKeywordsToMap(String keywords) {
        Map<String, String> map = new LinkedHashMap<>();
        if (TextUtils.isEmpty(keywords)) {
            return map;
        }
        for (String pair : keywords.split(",")) {
            // Only the first ':' splits, so "a:1:2" gives key a and value "1:2"; a repeated key
            // keeps its first place but takes the last value.
            int separator = pair.indexOf(':');
            if (separator > 0) {
                map.put(pair.substring(0, separator), pair.substring(separator + 1));
            }
        }
        return map;
    }
}
