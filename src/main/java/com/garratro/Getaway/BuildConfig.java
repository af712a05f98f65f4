package com.garratro.Getaway;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
