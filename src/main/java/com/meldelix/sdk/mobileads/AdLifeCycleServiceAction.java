/*
 * Has a single method, so a lambda that takes the service can supply the call.
 */
package com.meldelix.sdk.mobileads;

/**
 * One call made on every {@link AdLifeCycleService} of a controller.
 */
public interface AdLifeCycleServiceAction {

    void perform(AdLifeCycleService service);
}
