package com.meldevo.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
