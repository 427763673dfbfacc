/*
 * Checks the settings screens, the purchase state and the main-screen ad. The remove_ads option
 * disappears and no ad loads once a purchase of "remove_ads" is owned. BillingManager.getInstance
 * reads the owned purchases set through BillingClient.setOwnedPurchasesForTesting, and buy() drops
 * the cached manager so the next getInstance builds one that sees the new purchase.
 */
package br.com.beltavel.msx2cas;

import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.billing.BillingManager;

import br.com.beltavel.msx2cas.prefs.PreferencesActivity;
import br.com.beltavel.msx2cas.prefs.SettingsActivity;
import br.com.beltavel.msx2cas.prefs.SettingsFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsAndBillingTest extends AppTest {

    SettingsFragment settings() throws InterruptedException {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is attached after setup returns, so the test waits for it.
        waitFor("settings show", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentSettings) != null);
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentSettings);
    }

    void buy() {
        BillingClient.setOwnedPurchasesForTesting(Collections.singletonList(new Purchase("remove_ads", "token", 1)));
        BillingManager.instance = null;
        BillingManager.getInstance(app);
    }

    @Test
    public void settingsShowSummariesAndRemoveAdsUntilBought() throws Exception {
        SettingsFragment fragment = settings();
        assertEquals("22050 Hz", fragment.findPreference("sample_rate").getSummary());
        assertEquals("1.0", fragment.findPreference("version_name").getSummary());
        // Opening the settings stores 94 as last_notification, starting from nothing stored.
        assertEquals(94, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_notification", 0));

        Preference removeAds = fragment.findPreference("remove_ads");
        // With nothing bought, the flow ends as cancelled: the settings screen finishes and ads
        // are not removed.
        removeAds.getOnPreferenceClickListener().onPreferenceClick(removeAds);
        assertTrue(fragment.getActivity().isFinishing());
        assertFalse(BillingManager.getInstance(app).isAdsRemoved());

        buy();
        // Once bought, the option is gone, and the main screen hides its ad and makes no request.
        assertNull(settings().findPreference("remove_ads"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdView adView = main.findViewById(R.id.mainAdView);
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(0, adView.getRequestCount());
    }

    @Test
    public void legacySettingsShowSummariesAndOnlyRaiseTheNotification() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("last_notification", 94).commit();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals("22050 Hz", activity.findPreference("sample_rate").getSummary());
        assertEquals("1.0", activity.findPreference("version_name").getSummary());
        assertNotNull(activity.findPreference("remove_ads"));
        // With 94 already stored, opening the legacy screen leaves it at 94.
        assertEquals(94, prefs.getInt("last_notification", 0));
    }

    @Test
    public void mainScreenLoadsOneAdWhileAdsAreNotRemoved() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdView adView = main.findViewById(R.id.mainAdView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(1, adView.getRequestCount());
    }

    @Test
    public void billingReadsOwnedAndNewPurchases() {
        BillingClient.setOwnedPurchasesForTesting(Arrays.asList(
                new Purchase("remove_ads", "a", 1), new Purchase("other", "b", 1)));
        // The owned list holds remove_ads and then "other", and the ads stay, as the message says,
        // because the last purchase decides.
        assertFalse("the last purchase decides", BillingManager.getInstance(app).isAdsRemoved());
        buy();
        assertTrue(BillingManager.getInstance(app).isAdsRemoved());

        BillingManager manager = BillingManager.getInstance(app);
        manager.setAdsRemoved(false);
        // Code 7 with no purchase list still marks ads as removed, which the message calls already
        // owned.
        manager.onPurchasesUpdated(new BillingResult(7), null);
        assertTrue("already owned", manager.isAdsRemoved());

        manager.setAdsRemoved(false);
        // Code 0 with a remove_ads purchase marks ads removed. Its token, "token", matches the one
        // owned since buy(), so acknowledging it succeeds.
        manager.onPurchasesUpdated(new BillingResult(0), Collections.singletonList(new Purchase("remove_ads", "token", 1)));
        assertTrue("acknowledged", manager.isAdsRemoved());
    }
}
