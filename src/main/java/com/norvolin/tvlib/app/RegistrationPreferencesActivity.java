package com.norvolin.tvlib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.norvolin.tvlib.R;
import com.norvolin.tvlib.generic.AdProvider;
import com.norvolin.tvlib.generic.TvApplication;

/**
 * The registration screen. Its values live in the default shared preferences under the
 * preferences_* keys, where the static getters read them.
 */
public class RegistrationPreferencesActivity extends PreferenceActivity implements View.OnClickListener,
        Preference.OnPreferenceChangeListener {

    private static final String FROM_MAIN_SCREEN = "FROM_MAIN_SCREEN";
    private static final String REGISTRATION_FINISHED = "registration.finished";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        addPreferencesFromResource(R.xml.tv_registration_preferences);

        findPreference(getString(R.string.preferences_email)).setOnPreferenceChangeListener(this);
        findViewById(R.id.registration_button_ok).setOnClickListener(this);
        findViewById(R.id.registration_button_skip).setOnClickListener(this);
    }

    /**
     * An email is stored only when it is valid; an empty one clears the stored email.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String email = (String) newValue;
        if (TextUtils.isEmpty(email) || isEmailValid(email)) {
            return true;
        }
        Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * OK and Skip both finish the registration: the values are stored as they are entered, and
     * each of them may stay empty.
     */
    @Override
    public void onClick(View view) {
        getPreferences(this).edit().putBoolean(REGISTRATION_FINISHED, true).commit();

        // Opened from the EULA screen, this screen goes on where EulaActivity goes for a
        // registered user.
        if (!getIntent().getBooleanExtra(FROM_MAIN_SCREEN, false)) {
            AdProvider.Reload(this);
            TvApplication.getInstance().startMainActivity(this);
        }
        finish();
    }

    private static SharedPreferences getPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getEmail(Context ctx) {
        return getPreferences(ctx).getString(ctx.getString(R.string.preferences_email), "");
    }

    public static boolean isEmailValid(Context ctx) {
        return isEmailValid(getEmail(ctx));
    }

    /**
     * Returns preferences_gender_values_default while no gender has been chosen.
     */
    public static String getGender(Context ctx) {
        return getPreferences(ctx).getString(ctx.getString(R.string.preferences_gender),
                ctx.getString(R.string.preferences_gender_values_default));
    }

    public static boolean isGenderValid(Context ctx) {
        String gender = getGender(ctx);
        return !TextUtils.isEmpty(gender) && !gender.equals(ctx.getString(R.string.preferences_gender_values_default));
    }

    /**
     * Returns the birth year that DatePickerPreference stores, or -1 when none is stored.
     */
    public static int getBirthday(Context ctx) {
        return getPreferences(ctx).getInt(ctx.getString(R.string.preferences_birthday), -1);
    }

    public static boolean isRegistrationFinished(Context ctx) {
        return getPreferences(ctx).getBoolean(REGISTRATION_FINISHED, false);
    }
}
