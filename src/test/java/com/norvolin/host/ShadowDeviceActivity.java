package com.norvolin.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host part where Robolectric's Activity does less than Android's:
 * - its activity manager takes startActivityIfNeeded without starting anything; as Android does, the intent is
 *   started unless it names the calling activity itself;
 * - its managed dialogs are prepared only once and before the dialog is created; Android's own code (create,
 *   then prepare on every show) is run instead.
 */
@Implements(Activity.class)
public class ShadowDeviceActivity extends ShadowActivity {

    @ForType(Activity.class)
    interface ActivityCode {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @RealObject
    private Activity mActivity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        ComponentName target = intent.resolveActivity(mActivity.getPackageManager());
        if (mActivity.getComponentName().equals(target))
            return false;
        mActivity.startActivityForResult(intent, requestCode, options);
        return true;
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityCode.class, mActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityCode.class, mActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityCode.class, mActivity).removeDialog(id);
    }
}
