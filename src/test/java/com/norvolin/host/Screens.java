/*
 * Helpers that drive the app as a device would. startLauncher finds the app's own MAIN/LAUNCHER
 * activity through the package manager, and build then runs it through Robolectric's full setup.
 * waitFor runs the main looper over and over until a condition holds, because results from the
 * app's own threads only reach the UI once main-thread work has run. texts and picture read what a
 * started activity shows: its visible texts in layout order, or a 480x800 PNG of its window.
 */
package com.norvolin.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: starting the app as the launcher does, waiting, reading and picturing screens. */
public final class Screens {

    private Screens() {
    }

    /** The activity that the manifest marks MAIN/LAUNCHER, started with the launcher's intent. */
    public static Activity startLauncher(Intent extras) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Limiting the intent to the app's own package means resolveActivity can only return the
        // manifest's launcher entry, never an activity of another app.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        // If nothing matches, resolveActivity returns null and reading activityInfo throws a
        // NullPointerException before any activity is built.
        ActivityInfo info = ctx.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(ctx, info.name);
        if (extras != null) {
            // The extras are added after the component is set; with null the plain launcher intent
            // is started.
            intent.putExtras(extras);
        }
        return build(intent).get();
    }

    /** Builds, creates and resumes the activity that the intent names. */
    public static ActivityController<? extends Activity> build(Intent intent) {
        try {
            // The class comes from the intent's component. A name that does not load becomes an
            // AssertionError, which fails the test, so callers never handle a checked exception.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible in that order, so the
            // returned activity is already resumed and shown.
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and waits until the condition holds (the app's executors are real threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds from the first call. The condition is checked once more after
        // each idle and before the deadline test, so a condition that turns true late still
        // passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs the main-thread work that the app's threads have posted, so the
            // condition sees its effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The 50 ms pause gives the app's real threads time to move on between polls.
            Thread.sleep(50);
        }
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so texts inside
        // hidden pages never appear.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and buttons count because they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png (needs GraphicsMode NATIVE). */
    public static File picture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force 480x800 whatever the window's own size, so the layout fills the
        // bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
