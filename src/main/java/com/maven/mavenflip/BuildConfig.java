package com.maven.mavenflip;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quamevan.pio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pioneiro";
  public static final int VERSION_CODE = 2046;
  public static final String VERSION_NAME = "2046";
  // Fields from the variant
  public static final Date buildTime = new Date(1732372131044L);
}
