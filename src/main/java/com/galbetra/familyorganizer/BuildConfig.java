package com.galbetra.familyorganizer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galbetra.familyorganizer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 28750656;
  public static final String VERSION_NAME = "1.1.13.20240830.1";
}
