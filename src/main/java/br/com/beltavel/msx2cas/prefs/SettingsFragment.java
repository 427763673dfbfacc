/*
 * Preference screen whose layout depends on whether ads were removed. When they were not, a
 * purchase item starts the billing flow. onCreate records the notification marker and sets the
 * sample-rate summary. onResume shows the app version each time the screen returns.
 */
package br.com.beltavel.msx2cas.prefs;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.billing.BillingManager;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import common.lib.core.audio.encoding.SampleRate;

import br.com.beltavel.msx2cas.R;

public class SettingsFragment extends PreferenceFragmentCompat {

	public SharedPreferences preferences;
	
	/**
	 * For list preferences, the stored value is mapped to its display label, and an unknown value
	 * clears the summary. Other preferences show the raw string. Returning true lets the change be
	 * saved.
	 */
	public static final Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> {
		String stringValue = value.toString();
		CharSequence displayValue = stringValue;

		if (preference instanceof ListPreference) {
			// For list preferences, look up the display text that
			// belongs to the value's index.
			ListPreference listPreference = (ListPreference) preference;
			int idx = listPreference.findIndexOfValue(stringValue);

			// Show the resolved text on the preference.
			displayValue = idx >= 0 ? listPreference.getEntries()[idx] : null;
		}

		preference.setSummary(displayValue);
		return true;
	};

	public final Preference.OnPreferenceClickListener purchaseClickListener = (preference) -> startPurchase(preference);

	private boolean startPurchase(Preference preference) {
		BillingManager billingManager = BillingManager.getInstance(getContext());
		billingManager.startPurchase(getActivity());
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			Preference appVersion = findPreference("version_name");
			// Both preference resources must define version_name, because the lookup result is
			// used without a null check.
			appVersion.setSummary(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		BillingManager billingManager = BillingManager.getInstance(getContext());

		if (billingManager.isAdsRemoved()) {
			// The purchased layout gets no purchase click handler; only the other layout wires
			// remove_ads.
			setPreferencesFromResource(R.xml.app_settings_bought, rootKey);
		} else {
			setPreferencesFromResource(R.xml.app_settings_iab, rootKey);

			Preference purchasePreference = findPreference("remove_ads");
			purchasePreference.setOnPreferenceClickListener(purchaseClickListener);
		}
	}

	public final void setupSampleRate() {
		Preference rate = findPreference("sample_rate");

		// When nothing is stored, the default is the 22050 rate's value as text.
		String value = PreferenceManager.getDefaultSharedPreferences(rate.getContext()).getString(rate.getKey(), String.valueOf(SampleRate.sr22050.getValue()));

		rate.setOnPreferenceChangeListener(summaryUpdater);
		// Calling the listener directly sets the initial summary, since it otherwise fires only on
		// changes.
		summaryUpdater.onPreferenceChange(rate, value);
	}

	public final void updateLastNotification() {
		int currentLastNotification = 94;
		int lastNotification = preferences.getInt("last_notification", 0);
		// The marker only moves upward: a stored 0 becomes 94, and a stored value of 94 or more is
		// left as is.
		if (currentLastNotification > lastNotification) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("last_notification", currentLastNotification);
			editor.apply();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first, because PreferenceFragmentCompat creates its preference
		// manager and builds the preferences there, and setupSampleRate needs them.
		super.onCreate(savedInstanceState);
		
		this.preferences = getPreferenceManager().getSharedPreferences();

		updateLastNotification();
		setupSampleRate();
	}

}
