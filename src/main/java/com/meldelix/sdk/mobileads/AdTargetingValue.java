/*
 * Keeps the value as mValue, a package-private Object that AdTargetingParameters reads directly;
 * the two constructors are the only way to set it.
 */
package com.meldelix.sdk.mobileads;

/**
 * A targeting parameter's value: a string or a number, sent to the ad engine as that JSON type.
 */
public class AdTargetingValue {
  final Object mValue;

  public AdTargetingValue(String value) {
    mValue = value;
  }

  public AdTargetingValue(Number value) {
    mValue = value;
  }

  @Override
  public String toString() {
    return String.valueOf(mValue);
  }
}
