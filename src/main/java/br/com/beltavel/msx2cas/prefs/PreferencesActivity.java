/*
 * Shows the app's settings screen and picks one of three preference layouts from the billing
 * state. It also keeps the sample-rate summary in step with its stored value. On create it loads
 * the default shared preferences, records a notification marker and wires the back button. It then
 * loads the preference screen before setting up the sample rate, because that step looks up a
 * preference the screen must already hold. On resume it shows the app's version name, and
 * extra-large screens get the multi-pane layout.
 */
package br.com.beltavel.msx2cas.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import common.lib.core.audio.encoding.SampleRate;
import app.billing.BillingManager;
import common.lib.core.platform.preference.AppCompatPreferenceActivity;
import common.lib.core.platform.preference.RemoveAdsClickListener;

import br.com.beltavel.msx2cas.R;

@SuppressWarnings("deprecation")
public class PreferencesActivity extends AppCompatPreferenceActivity {
    // Shows the current value (or the matching list entry) as the preference summary
    public static Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> {
        String stringValue = value.toString();
        CharSequence summary = stringValue;

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            // findIndexOfValue gives -1 when the value matches no entry value, and then the
            // summary is cleared to null instead of showing the raw value.
            int index = listPreference.findIndexOfValue(stringValue);
            if (index >= 0) {
                summary = listPreference.getEntries()[index];
            } else {
                summary = null;
            }
        }

        preference.setSummary(summary);
        // Returning true lets the preference store the new value.
        return true;
    };

    public SharedPreferences preferences;

    public Preference.OnPreferenceClickListener removeAdsClickListener = new RemoveAdsClickListener(this);

    public static boolean isLargeScreen(Context context) {
        // The size bits of screenLayout are ordered small to xlarge, so this is true only for
        // extra-large screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    public boolean isValidFragment (String className) {
        // Only the exact base PreferenceFragment name passes, so any subclass name is rejected.
        return PreferenceFragment.class.getName().equals(className);
    }

    public final void loadPreferenceScreen() {
        // Ads-removed takes priority, and the in-app-billing layout is chosen only when a billing
        // client exists.
        if (BillingManager.getInstance(getApplicationContext()).isAdsRemoved())
            addPreferencesFromResource(R.xml.app_settings_bought);
        else if (BillingManager.getInstance(getApplicationContext()).billingClient != null) {
            addPreferencesFromResource(R.xml.app_settings_iab);
            findPreference("remove_ads").setOnPreferenceClickListener(removeAdsClickListener);
        } else
            addPreferencesFromResource(R.xml.app_settings);
    }

    public final void initSampleRate() {
        Preference preference = findPreference("sample_rate");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // If nothing is stored, this falls back to the 22050 rate's value as a string.
        String stringValue = prefs.getString(preference.getKey(), String.valueOf(SampleRate.sr22050.getValue()));
        preference.setOnPreferenceChangeListener(summaryUpdater);
        // The listener only fires on later changes, so calling it here sets the summary shown on
        // first display.
        summaryUpdater.onPreferenceChange(preference, stringValue);
    }

    public final void updateLastNotification() {
        int notificationId = 85;

        // The stored value only ever goes up: if it is already 85 or more, nothing is written.
        if (notificationId > preferences.getInt("last_notification", 0)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("last_notification", notificationId);
            editor.apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_screen);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        updateLastNotification();

        ImageButton backButton = findViewById(R.id.preferencesBackButton);
        backButton.setOnClickListener(v -> PreferencesActivity.this.finish());

        // This must run before initSampleRate, which calls findPreference on the loaded screen.
        loadPreferenceScreen();
        initSampleRate();
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences();

        // Any exception, such as a missing package entry or a null preference, is only logged and
        // leaves the summary unchanged.
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            String version = pInfo.versionName;

            Preference versionPreference = findPreference("version_name");
            versionPreference.setSummary(version);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
