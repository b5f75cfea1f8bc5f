package com.selmevel.android.compmanplayer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
