package com.amazon.unifiedshare.actionchooser;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
