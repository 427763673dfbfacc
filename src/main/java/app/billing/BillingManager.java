package app.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.beltavel.msx2cas.R;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import d.a.a.a.a_2;
import d.a.a.a.b_2;
import d.a.a.a.f_2;
import d.a.a.a.g;
import d.a.a.a.h;
import d.a.a.a.i;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives purchase updates through the listener interface it implements, registered in the
 * constructor.
 */
public class BillingManager implements h {

    public final Context context;
    public final d.a.a.a.c_2 billingClient;

    /**
     * Singleton holding a Context; pass an application context to avoid keeping an activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    public static BillingManager instance;

    public BillingManager(Context context) {
        this.context = context;

        d.a.a.a.c_2.a_2 builder = d.a.a.a.c_2.c(context);
        builder.c(this);
        builder.b();
        billingClient = builder.a();

        // On disconnect the singleton is cleared so the next getInstance builds a fresh client.
        billingClient.f(new d.a.a.a.e_2() {
            @Override
            public void b() {
                instance = null;
            }

            @Override
            public void a(g billingResult) {
                // Response code 0 means success; only then are existing purchases queried.
                if (billingResult.a() == 0) {
                    Log.d("Billing", "In-app Billing up!");
                    onBillingReady(BillingManager.this);
                } else
                    Log.d("Billing", "Problem setting up In-app Billing: " + billingResult);
            }
        });
    }

    public static void onBillingReady(BillingManager billingManager) {
        billingManager.queryPurchases();
    }

    /**
     * Not synchronized; concurrent first calls can create two clients.
     */
    public static BillingManager getInstance(Context context) {
        if (instance == null)
            instance = new BillingManager(context);
        return instance;
    }

    private void onAcknowledgeResult(g billingResult) {
        if (billingResult.a() == 0) {
            setAdsRemoved(true);
        }
    }

    private void launchPurchaseFlow(Activity activity, d.a.a.a.g billingResult, List skuDetailsList) {
        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
            f_2.a_2 builder = f_2.e();
            builder.b((SkuDetails) skuDetailsList.get(0));
            f_2 params = builder.a();
            billingClient.b(activity, params);
            // The calling activity is finished right after the flow starts, so nothing after this
            // may rely on it.
            activity.finish();
        }
    }

    @Override
    public void a(g billingResult, List<Purchase> purchases) {
        // 7: item already owned
        if (billingResult.a() == 7) {
            Log.i("Billing", "Already owned");
            setAdsRemoved(true);
        } else if (purchases != null)
            acknowledgePurchases(purchases);
    }

    public final String getRemoveAdsSku() {
        return context.getString(R.string.remove_ads_sku);
    }

    public void acknowledgePurchases(List<Purchase> purchases) {
        // Each purchase is acknowledged separately; any one success sets the ads-removed flag.
        for (Purchase purchase : purchases) {
            a_2.a_3 builder = a_2.b();
            builder.b(purchase.c());
            a_2 params = builder.a();

            b_2 acknowledgePurchaseResponseListener = billingResult -> onAcknowledgeResult(billingResult);

            billingClient.a(params, acknowledgePurchaseResponseListener);
        }
    }

    public boolean isAdsRemoved() {
        boolean removed = false;
        try {
            // Same preference file and key as setAdsRemoved; any read error counts as not removed.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            removed = prefs.getBoolean("adsRemoved", false);
        } catch (Exception ignored) {
        }
        return removed;
    }

    public final void queryPurchases() {
        List<Purchase> purchases = billingClient.d("inapp").a();
        Log.d("Billing", "isPurchased List: " + purchases);

        if (purchases != null && !purchases.isEmpty()) {

            // The flag is overwritten on each iteration, so the last purchase in the list decides
            // the final value.
            for (Purchase purchase : purchases) {
                Log.d("Billing", "Purchase SKU: " + purchase.e());
                Log.d("Billing", "Purchase State: " + purchase.b());
                Log.d("Billing", "Purchase Ack: " + purchase.f());

                // 1: purchased state
                setAdsRemoved(getRemoveAdsSku().equalsIgnoreCase(purchase.e()) &&
                        purchase.b() == 1);
            }

        } else
            setAdsRemoved(false);
    }

    public void startPurchase(final Activity activity) {
        List<String> skuList = new ArrayList<>();
        skuList.add(getRemoveAdsSku());

        i.a_2 params = i.c();
        params.b(skuList);
        params.c("inapp");

        // Only the first returned SKU detail is used to launch the flow; an empty result does
        // nothing.
        billingClient.e(params.a(), (billingResult, skuDetailsList) ->
                launchPurchaseFlow(activity, billingResult, skuDetailsList));
    }

    public final void setAdsRemoved(boolean b) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // apply() writes asynchronously, so an immediate read in another process may see the old
        // value.
        prefs.edit().putBoolean("adsRemoved", b).apply();
        Log.d("Billing", "Purchase set to: " + b);
    }
}
