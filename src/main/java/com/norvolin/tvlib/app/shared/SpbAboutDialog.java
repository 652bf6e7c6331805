/*
 * Builds the app's About dialog from the about layout, with the installed version and build filled
 * in. A second dialog holds the license and notice texts, and the About dialog's negative button
 * opens it. makeDialog only creates the dialogs, and the caller shows the one it returns.
 */
package com.norvolin.tvlib.app.shared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norvolin.tvlib.R;

public class SpbAboutDialog {

    public static Dialog makeDialog(
        final Context ctx
    ) {
        // readFile yields an empty string for a resource it cannot read, so the legal text then
        // simply lacks that part.
        final CharSequence apacheLicense = IOHelper.readFile(ctx, R.raw.apache_license_2_0);
        final CharSequence notice = IOHelper.readFile(ctx, R.raw.notice);

        final String legalInfo = ctx.getResources().getString(R.string.license_and_notice, apacheLicense, notice);

        final AlertDialog legalDialog = new AlertDialog.Builder(ctx)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.legal)
            .setPositiveButton(android.R.string.ok, null)
            .setMessage(legalInfo)
            .create();

        // The inflated view is kept so its build label can be filled after the dialog is created,
        // since the dialog shows this same view object.
        final View view = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.about, null);

        final AlertDialog dialog = new AlertDialog.Builder(ctx)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.app_name)
            .setView(view)
            .setNegativeButton(R.string.legal, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    legalDialog.show();
                }
            })
            .setPositiveButton(android.R.string.ok, null)
            .create();

        final PackageManager pm = ctx.getPackageManager();
        try {
            final PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            final TextView tv = (TextView) view.findViewById(R.id.build);
            tv.setText(ctx.getString(R.string.version, pi.versionName, pi.versionCode));
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return dialog;
    }
}
