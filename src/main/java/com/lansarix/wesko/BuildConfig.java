package com.lansarix.wesko;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lansarix.wesko";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "636";
  public static final int VERSION_CODE = 63600008;
}
