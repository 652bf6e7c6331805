package com.norvolin.host;

import com.norvolin.tv.digivivefree.DigiviveFreeTvApplication;

/**
 * Host part: Android creates the manifest's providers before Application.onCreate; Robolectric creates them
 * lazily, so TvProvider2 is created here first, as a device would.
 */
public class HostApplication extends DigiviveFreeTvApplication {

    @Override
    public void onCreate() {
        getContentResolver().acquireContentProviderClient(getPackageName()).close();
        super.onCreate();
    }
}
