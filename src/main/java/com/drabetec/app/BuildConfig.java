package com.drabetec.app;

public final class BuildConfig {
    public static final String API_BASE_URL = "https://api.service.example";
    public static final String APPLICATION_ID = "com.drabetec.app.debug";
    public static final String BUILD_TYPE = "sanitized";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.19.0";
    public static final int VERSION_CODE = 23;
}
