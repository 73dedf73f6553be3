package com.galnotec.remoteassistant;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.galnotec.remoteassistant.webviewvariant";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "webViewApp";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "2.0.0.10";
    // Fields from product flavor: webViewApp
    public static final String API_BASE_URL = "http://api.example/";
    public static final String API_HTTPS_BASE_URL = "https://api.example/";
}
