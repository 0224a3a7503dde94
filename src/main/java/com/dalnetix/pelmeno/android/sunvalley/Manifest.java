/*
 * Holds two permission name strings, one under this app's own package and one under the library's
 * package, for code that needs them by name.
 */
package com.dalnetix.pelmeno.android.sunvalley;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalnetix.pelmeno.android.sunvalley.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.active.rtp.livepasslibrary.fragments.livebars.permission.MAPS_RECEIVE";
    }
}
