/*
 * Holds shared string constants naming ad sources and a client version tag.
 */
package com.meldelix.sdk.mobileads.resource;

public class ZAPConstants {
    public static final String STANDIN_AD   = "standInAd";
    public static final String MOPUB_SDK    = "mopub";
    public static final String ZADE_SDK     = "zade";
    public static final String ClientVersion = "10.0.3";
}
