package com.veldavik.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.veldavik.mobile.lametro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "LAMetro";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "1.0.8";
  public static final String BUILD_TIME = "02-03-21 11:58:03 AM EST";
  public static final String STAGING_BUILD_NUMBER = "";
  public static final String GIT_COMMIT = "bf982fc19";
  public static final int OPERATOR_ID = 576;
  public static final int SERVER_MODE = 1;
  public static final boolean LOGGING_ENABLED = false;
  public static final String VIRTUALBOX_URL = "";
}
