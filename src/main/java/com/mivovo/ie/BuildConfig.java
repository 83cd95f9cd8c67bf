package com.mivovo.ie;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.mivovo.ie";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 57;
    public static final String VERSION_NAME = "0.18.6";
    public static final String IE_API = "https://api.app-backend.example";
    public static final String IE_CLIENT = "YOUR_CLIENT_ID";
    public static final String IE_STAGE = "prod";
    public static final String IE_REGION = "ap-south-1";
    public static final String IE_IOT = "mqtt.app-backend.example";
    public static final String IE_IOT_AUTHZ = "ie-prod-app";
    public static final String IE_THING_PREFIX = "";
    public static final String IE_GOOGLE_CLIENT = "YOUR_GOOGLE_CLIENT_ID";

}
