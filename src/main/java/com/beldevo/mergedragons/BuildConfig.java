package com.beldevo.mergedragons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beldevo.mergedragons";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 736;
  public static final String VERSION_NAME = "8.3.2";
}
