/*
 * Opens the about dialog from the main screen's menu, then follows its negative button to the
 * legal dialog. The about dialog shows the app name, the icon and a build line made from the
 * package's versionName. The legal message must begin with the Apache license text and end with
 * the notice, both read from raw resources.
 */
package com.norvolin.tvlib.app.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.norvolin.host.AppFlow;
import com.norvolin.tvlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpbAboutDialogTest extends AppFlow {

    @Test
    public void aboutShowsVersionAndLegalShowsLicenseAndNotice() throws Exception {
        Activity main = startToMainScreen();
        assertTrue(shadowOf(main).clickMenuItem(R.id.about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(main.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        assertEquals(R.drawable.icon, shadowOf(about).getIconId());
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        String build = ((TextView) about.findViewById(R.id.build)).getText().toString();
        // Only the prefix up to "(build " is checked, so the build number may vary; the full text
        // is the failure message.
        assertTrue(build, build.startsWith("Version " + version + " (build "));

        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the click's follow-up before the newest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.legal), shadowOf(legal).getTitle().toString());
        String text = shadowOf(legal).getMessage().toString();
        assertTrue(text.startsWith(IOHelper.readFile(main, R.raw.apache_license_2_0).toString()));
        assertTrue(text.endsWith(IOHelper.readFile(main, R.raw.notice).toString()));
    }
}
