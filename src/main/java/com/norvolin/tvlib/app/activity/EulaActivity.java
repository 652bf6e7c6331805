/*
 * Gates the app behind a licence agreement whose acceptance is stored as a boolean in the private
 * eula preferences. Each launch intent is handed to TvApplication; an accepted user goes straight
 * to onAccepted, and anyone else sees the raw eula text with accept and decline buttons. Accepting
 * stores the flag and proceeds, while declining just finishes. onAccepted runs the sync and
 * session steps, then opens the main screen if registered or registration otherwise, and finishes
 * this activity.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.shared.IOHelper;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.AdProvider;
import com.norvolin.tvlib.generic.Sync2;
import com.norvolin.tvlib.generic.TvApplication;

public class EulaActivity extends Activity implements View.OnClickListener {

    protected static final String PREFERENCES_EULA = "eula";
    /**
     * isAccepted defaults to false, so a different key value makes any acceptance stored under
     * another key read as not accepted.
     */
    protected static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted2";

    protected TextView eulaText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TvApplication.getInstance().processLaunchIntent(getIntent());

        // Check if EULA has been accepted.
        if (isAccepted(this)) {
            // Already accepted: no layout is shown and onAccepted finishes this activity.
            onAccepted();
        } else {
            setContentView(R.layout.eula);

            SpbTitleActivity.setTitle(this, R.string.app_name);

            findViewById(R.id.eula_accept).setOnClickListener(this);
            findViewById(R.id.eula_decline).setOnClickListener(this);

            eulaText = (TextView) findViewById(R.id.eula_text);

            // Show the EULA
            setEulaMessage();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent reaching an existing instance is processed the same way as the one in
        // onCreate.
        TvApplication.getInstance().processLaunchIntent(intent);
    }

    /**
     * Checks if the user has accepted the EULA
     *
     * @param context context
     * @return True if the user has accepted the EULA
     */
    public static boolean isAccepted(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_EULA, Activity.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.eula_accept) {
            saveAccept();
            onAccepted();
        } else if (id == R.id.eula_decline) finish();
    }

    /**
     * Set up the message to be displayed in the EULA activity. By default it
     * gets read from the raw eula resource.
     */
    protected void setEulaMessage() {
        eulaText.setText(IOHelper.readFile(this, R.raw.eula));
    }

    private void onAccepted() {
        // Sync and session steps run on both paths, before either next screen starts.
        Sync2.proceed(this);

        VideoStream.Session.next(this);

        TvApplication app = TvApplication.getInstance();
        if (app.isRegistered()) {
            // Ads are reloaded only for a registered user, before the main activity opens.
            AdProvider.Reload(this);

            app.startMainActivity(this);
        } else {
            app.startRegistrationActivity(this, false);
        }

        finish();
    }

    private void saveAccept() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_EULA, MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before onAccepted moves on.
        preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
    }
}
