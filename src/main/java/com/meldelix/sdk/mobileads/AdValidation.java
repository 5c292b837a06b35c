/*
 * Starts valid, since errorMessage is null until set; any non-null message makes isValid false.
 */
package com.meldelix.sdk.mobileads;

/**
 * The result of validating an ad: valid while no error message is set.
 */
public class AdValidation {

    public String errorMessage;

    public boolean isValid() {
        return errorMessage == null;
    }
}
