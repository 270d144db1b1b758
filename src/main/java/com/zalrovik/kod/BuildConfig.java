package com.zalrovik.kod;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
