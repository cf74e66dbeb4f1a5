package com.o16i.languagereadingbooks;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.o16i.languagereadingbooks.russian";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "russian";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "1.8.6 Russian";
}
