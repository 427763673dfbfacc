/*
 * Preference click handler that starts the ad-removal purchase through the app-context
 * BillingManager, passing the activity to it, and reports the click as handled.
 */
package common.lib.core.platform.preference;

import android.app.Activity;
import android.preference.Preference;

import app.billing.BillingManager;

/**
 * Starts the purchase that removes the ads.
 */
@SuppressWarnings("deprecation")
public class RemoveAdsClickListener implements Preference.OnPreferenceClickListener {

    public final Activity activity;

    public RemoveAdsClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BillingManager.getInstance(activity.getApplicationContext()).startPurchase(activity);
        return true;
    }
}
