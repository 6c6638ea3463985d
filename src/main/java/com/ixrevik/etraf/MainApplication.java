/*
 * Keeps a static reference to the running Application, set in onCreate, then starts third-party
 * SDKs through ThirdPartyInitializer.
 */
package com.ixrevik.etraf;

import android.app.Application;

import com.ixrevik.etraf.util.ThirdPartyInitializer;

public class MainApplication extends Application {
	
	private static MainApplication instance;
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static Application getInstance() {
		return instance;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ThirdPartyInitializer.initSdksIfMainProcess(this);
    }

}
