package com.lantevo.datemypics;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
