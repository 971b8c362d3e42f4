package com.syteza.clone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.syteza.clone";
  public static final String FLAVOR = "lenovo";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "2024_05_23_19_00";
}
