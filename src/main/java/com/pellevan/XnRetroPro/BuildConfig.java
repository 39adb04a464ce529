package com.pellevan.XnRetroPro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
