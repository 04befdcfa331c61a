package com.norrodor.candy.blast.crash.game.notification;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.norrodor.candy.blast.crash.game.notification";
  public static final String BUILD_TYPE = "debug";
}
