package com.norvolin.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.IActivityTaskManager;
import android.content.Intent;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: Activity.startActivityIfNeeded goes straight to the activity task manager, whose Robolectric stand-in
 * drops the intent; here it is started as startActivity starts one, so the tests find it as the next started activity.
 */
@Implements(className = "android.app.ActivityTaskManager", isInAndroidSdk = false)
public class ShadowActivityTaskManager {

    @Implementation
    protected static IActivityTaskManager getService() {
        final IActivityTaskManager service = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
        return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                new Class<?>[] { IActivityTaskManager.class }, (proxy, method, args) -> {
                    // startActivity(caller, package, feature, intent, type, resultTo, resultWho, requestCode, flags, ...)
                    if (method.getName().equals("startActivity")
                            && args[8].equals(ActivityManager.START_FLAG_ONLY_IF_NEEDED)) {
                        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().execStartActivity(
                                RuntimeEnvironment.getApplication(), null, null, (Activity) null, (Intent) args[3], -1, null);
                        return ActivityManager.START_SUCCESS;
                    }
                    return method.invoke(service, args);
                });
    }
}
