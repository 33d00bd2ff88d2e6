package com.next.flex.bizhi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
