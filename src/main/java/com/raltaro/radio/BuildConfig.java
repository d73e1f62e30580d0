package com.raltaro.radio;

/**
 * Build configuration constants for the application.
 */
public final class BuildConfig {
  /**
   * Flag indicating whether the current build is a debug build.
   */
  public static final boolean DEBUG = false;
  
  /**
   * Flag controlling memory usage logging.
   */
  public static final boolean ENABLE_MEMORY_LOGS = false;
  
  /**
   * Flag controlling whether all hosts are allowed.
   */
  public static final boolean ALLOW_ALL_HOSTS = false;

  /**
   * Application package identifier.
   */
  public static final String APPLICATION_ID = "com.raltaro.radio";
  
  /**
   * Current build type label.
   */
  public static final String BUILD_TYPE = "release";
  
  /**
   * Version code of the application.
   */
  public static final int VERSION_CODE = 5;
  
  /**
   * Version name of the application.
   */
  public static final String VERSION_NAME = "1.0.4";
}
