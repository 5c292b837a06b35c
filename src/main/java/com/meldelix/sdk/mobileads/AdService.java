package com.meldelix.sdk.mobileads;

/**
 * A user-configured service that ad slot controllers hold by name.
 */
public interface AdService {
}
