/*
 * Adds only a public, mutable delegate field to the base parameters; nothing here checks that it
 * is set.
 */
package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.BaseAdSlotControllerParameters;

/**
 * Parameters of a CustomContentController: the base slot parameters and the delegate.
 */
public class CustomContentControllerParameters extends BaseAdSlotControllerParameters {
    public CustomContentDelegate delegate;
}
