package com.norrolor.patwari;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrolor.patwari";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "0.04dec";
  // Fields from build type: release
  public static final String SERVER_URL = "${server.url}";
}
