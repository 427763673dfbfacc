package br.com.beltavel.msx2cas.prefs;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.billing.BillingManager;

import b.q.g;
import b.q.j;

import app.msx.cas.converter.options.LoaderOptions;

import br.com.beltavel.msx2cas.R;

public class SettingsFragment extends g {

	public SharedPreferences preferences;
	
	/**
	 * Sets a preference's summary to the text shown for its new value. For list preferences a
	 * value absent from the entry values clears the summary.
	 */
	public static final Preference.d_2 summaryUpdater = (preference, value) -> {
		String stringValue = value.toString();
		CharSequence displayValue = stringValue;

		if (preference instanceof ListPreference) {
			// For list preferences, look up the display text that
			// belongs to the value's index.
			ListPreference listPreference = (ListPreference) preference;
			int idx = listPreference.S0(stringValue);

			// Show the resolved text on the preference.
			displayValue = idx >= 0 ? listPreference.T0()[idx] : null;
		}

		preference.D0(displayValue);
		// Returning true lets the new value be stored.
		return true;
	};

	public final Preference.e_2 purchaseClickListener = (preference) -> startPurchase(preference);

	private boolean startPurchase(Preference preference) {
		BillingManager billingManager = BillingManager.getInstance(t());
		billingManager.startPurchase(m());
		return true;
	}

	@Override
	public void A0() {
		super.A0();
		try {
			PackageInfo pInfo = t().getPackageManager().getPackageInfo(t().getPackageName(), 0);
			Preference appVersion = b("version_name");
			// Version name is refreshed each time the fragment resumes.
			appVersion.D0(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void A1(Bundle bundle, String s) {
		BillingManager billingManager = BillingManager.getInstance(t());

		// Purchasers get a screen without the purchase entry, so remove_ads is looked up only in
		// the other screen.
		if (billingManager.isAdsRemoved()) {
			I1(R.xml.app_settings_bought, s);
		} else {
			I1(R.xml.app_settings_iab, s);

			Preference purchasePreference = b("remove_ads");
			purchasePreference.B0(purchaseClickListener);
		}
	}

	public final void setupSampleRate() {
		Preference rate = b("sample_rate");

		// Falls back to the 22050 rate when no sample rate has been saved.
		String value = j.b(rate.s()).getString(rate.y(), String.valueOf(LoaderOptions.sr22050.getRate()));

		rate.A0(summaryUpdater);
		// Called directly once so the summary shows before any change is made.
		summaryUpdater.a(rate, value);
	}

	public final void updateLastNotification() {
		// The stored marker only moves forward; a higher saved value is left as it is.
		int currentLastNotification = 94;
		int lastNotification = preferences.getInt("last_notification", 0);
		if (currentLastNotification > lastNotification) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("last_notification", currentLastNotification);
			editor.apply();
		}
	}
	
	@Override
	public void f0(Bundle savedInstanceState) {
		super.f0(savedInstanceState);
		
		// preferences must be set here before updateLastNotification reads it.
		this.preferences = v1().l();

		updateLastNotification();
		setupSampleRate();
	}

}
