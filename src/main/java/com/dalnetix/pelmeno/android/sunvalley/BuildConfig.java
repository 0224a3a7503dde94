package com.dalnetix.pelmeno.android.sunvalley;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
