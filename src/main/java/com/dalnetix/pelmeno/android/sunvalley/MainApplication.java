/*
 * Sets the shared package name on the base application class once the base class's own startup has
 * run.
 */
package com.dalnetix.pelmeno.android.sunvalley;

import com.active.rtp.livepasslibrary.application.MainApp;

public class MainApplication extends MainApp
{
	    @Override
	    public void onCreate() {
	        super.onCreate();
	        MainApp.PACKAGE_NAME = "com.dalnetix.pelmeno.android.sunvalley";
	    }

}
