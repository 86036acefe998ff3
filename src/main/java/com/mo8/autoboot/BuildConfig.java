package com.mo8.autoboot;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
