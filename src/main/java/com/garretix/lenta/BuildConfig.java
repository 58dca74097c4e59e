package com.garretix.lenta;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
