package com.meldelix.sdk.mobileads;

/**
 * Receives impression-level revenue data from a mediator. The GAM mediator keeps none; its revenue
 * reaches the report service through the creative adapters.
 */
public interface AdsILRDDelegate {
}
