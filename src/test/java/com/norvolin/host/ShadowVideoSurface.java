package com.norvolin.host;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host part: Robolectric's SurfaceView never reports its surface. As a device does in the first
 * traversal after the view is attached, the surface is created, and sized once laid out.
 */
@Implements(SurfaceView.class)
public class ShadowVideoSurface extends ShadowSurfaceView {

    @RealObject
    private SurfaceView mView;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        final SurfaceHolder holder = getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(holder);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks()))
                callback.surfaceChanged(holder, PixelFormat.RGB_565, mView.getWidth(), mView.getHeight());
        });
    }
}
