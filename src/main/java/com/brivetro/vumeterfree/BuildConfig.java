package com.brivetro.vumeterfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
