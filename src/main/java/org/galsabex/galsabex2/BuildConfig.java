package org.galsabex.galsabex2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.galsabex.galsabex2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.26";
  public static final int VERSION_CODE = 138;
}
