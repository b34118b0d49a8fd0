package com.pelrorix.engine.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvator.dmllgoogfull";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleFull";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0";
  public static final String base64 = "YOUR_LICENSE_KEY_BASE64";
  public static final String isFull = "full";
  public static final String packageName = "com.telvator.dmllgoogfull";
  public static final String splashImage = "com.telvator.dmllgoogfull.R.layout.splashimage";
  public static final String versionCode = "15";
}
