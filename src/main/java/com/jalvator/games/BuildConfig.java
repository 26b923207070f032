package com.jalvator.games;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
