package com.bravefen.video;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravefen.video";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36301;
  public static final String VERSION_NAME = "3.6.3";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "45333245344530";
}
