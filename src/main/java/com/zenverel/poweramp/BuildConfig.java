package com.zenverel.poweramp;

/**
 * Generated BuildConfig. Do not edit by hand.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.zenverel.poweramp";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 109;
    public static final String VERSION_NAME = "8.44";
}
