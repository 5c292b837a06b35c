package com.meldelix.sdk.mobileads.config;

/**
 * Mediator settings handed to Mediator.initialize; none are used in this build.
 */
public class MediatorContext {
}
