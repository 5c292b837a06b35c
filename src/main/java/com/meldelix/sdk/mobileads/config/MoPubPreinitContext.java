package com.meldelix.sdk.mobileads.config;

/**
 * MoPub pre-initialization settings handed to Mediator.initialize; none are used in this build.
 */
public class MoPubPreinitContext {
}
