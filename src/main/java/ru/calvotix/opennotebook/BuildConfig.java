package ru.calvotix.opennotebook;

/** Generated compile-time constants. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";

    public static final String APPLICATION_ID = "ru.calvotix.opennotebook";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 5;
}
