package com.pelnolor.songxia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
