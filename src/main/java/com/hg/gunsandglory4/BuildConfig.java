package com.hg.gunsandglory4;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
