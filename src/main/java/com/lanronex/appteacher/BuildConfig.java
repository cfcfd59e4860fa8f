package com.lanronex.appteacher;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
