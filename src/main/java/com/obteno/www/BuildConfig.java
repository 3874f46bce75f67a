package com.obteno.www;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obteno.www";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11115;
  public static final String VERSION_NAME = "1.1.15";
  public static final String OAK = "YOUR_OAK_PLACEHOLDER";
  public static final String UTSVersion = "44464632324446";
}
