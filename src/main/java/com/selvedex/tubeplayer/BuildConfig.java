package com.selvedex.tubeplayer;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
