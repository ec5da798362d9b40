package com.briratec.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briratec.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "internal";
  public static final int VERSION_CODE = 3303;
  public static final String VERSION_NAME = "2.4.32.<95e9e18>.dirty";
  // Fields from the variant
  public static final boolean VERSIONED_ROOT_URL = true;
}
