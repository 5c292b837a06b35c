package com.meldelix.sdk.mobileads;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.meldelix.sdk.mobileads";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.meldelix.sdk.mobileads";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "10.0.3";
  public static final String PREBID_MOBILE_SDK_VERSION = "1.12.0";
  public static final String RADX_INTEGRATION_VERSION = "1.13.0";
}
