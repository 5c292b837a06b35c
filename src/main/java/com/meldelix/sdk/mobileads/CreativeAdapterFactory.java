package com.meldelix.sdk.mobileads;

/**
 * Base of the factories the slot controllers load by name. Each subclass provides
 * {@code public static CreativeAdapter instantiate(CreativeAdapterType, Map<String, Object>)},
 * found by reflection.
 */
public class CreativeAdapterFactory {
}
