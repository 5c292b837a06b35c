package com.meldelix.sdk.mobileads;

/**
 * Handed by the game to the slots and passed on to ads with internal features access.
 */
public interface FacebookDelegate {
}
