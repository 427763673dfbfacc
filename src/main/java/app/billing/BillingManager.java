/*
 * Tracks whether the in-app product that removes ads has been bought, and keeps the answer as a
 * boolean in private preferences named after the package. The constructor connects a BillingClient
 * and, once setup succeeds, queries existing purchases to set the flag. startPurchase looks up the
 * product and launches the purchase flow, whose results arrive in onPurchasesUpdated, which
 * acknowledges purchases and sets the flag on success. getInstance shares one manager, and a
 * service disconnect clears it so the next call builds a new client and connection.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.beltavel.msx2cas.R;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    public final Context context;
    public final BillingClient billingClient;

    /**
     * Created lazily by getInstance and reset to null on disconnect; the lint warning is
     * suppressed because the instance holds a Context.
     */
    @SuppressLint("StaticFieldLeak")
    public static BillingManager instance;

    public BillingManager(Context context) {
        this.context = context;

        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        // Connecting is asynchronous, so queryPurchases must wait until onBillingSetupFinished
        // reports success; that is why it is called from there and not from the constructor.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                instance = null;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is BillingResponseCode.OK; any other code is only logged, leaving the stored
                // flag unchanged.
                if (billingResult.getResponseCode() == 0) {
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

    public static BillingManager getInstance(Context context) {
        if (instance == null)
            instance = new BillingManager(context);
        return instance;
    }

    /**
     * Only an OK acknowledgement sets the flag; a failed one leaves it as it was.
     */
    private void onAcknowledgeResult(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            setAdsRemoved(true);
        }
    }

    /**
     * Only the first SkuDetails is used, since startPurchase asks for a single product; a null or
     * empty list launches nothing, and billingResult is not checked.
     */
    private void launchPurchaseFlow(Activity activity, BillingResult billingResult, List skuDetailsList) {
        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails((SkuDetails) skuDetailsList.get(0));
            BillingFlowParams params = builder.build();
            billingClient.launchBillingFlow(activity, params);
            activity.finish();
        }
    }

    /**
     * Receives the results of launchBillingFlow. An already-owned response sets the flag directly
     * without acknowledging anything; otherwise any returned purchases are acknowledged, and the
     * flag is set only when an acknowledgement comes back OK.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // 7: item already owned
        if (billingResult.getResponseCode() == 7) {
            Log.i("Billing", "Already owned");
            setAdsRemoved(true);
        } else if (purchases != null)
            acknowledgePurchases(purchases);
    }

    public final String getRemoveAdsSku() {
        return context.getString(R.string.remove_ads_sku);
    }

    /**
     * Sends one acknowledgement per purchase, whatever its product or state, and each callback can
     * set the flag on its own.
     */
    public void acknowledgePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams params = builder.build();

            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> onAcknowledgeResult(billingResult);

            billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Reads the same preferences file and key that setAdsRemoved writes; returns false when the
     * key is unset or the read throws.
     */
    public boolean isAdsRemoved() {
        boolean removed = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            removed = prefs.getBoolean("adsRemoved", false);
        } catch (Exception ignored) {
        }
        return removed;
    }

    /**
     * Synchronous lookup of in-app purchases. The flag is overwritten once per purchase, so with
     * several purchases the last one in the list decides; a null or empty list clears it.
     */
    public final void queryPurchases() {
        List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
        Log.d("Billing", "isPurchased List: " + purchases);

        if (purchases != null && !purchases.isEmpty()) {

            for (Purchase purchase : purchases) {
                Log.d("Billing", "Purchase SKU: " + purchase.getSku());
                Log.d("Billing", "Purchase State: " + purchase.getPurchaseState());
                Log.d("Billing", "Purchase Ack: " + purchase.isAcknowledged());

                // 1: purchased state
                setAdsRemoved(getRemoveAdsSku().equalsIgnoreCase(purchase.getSku()) &&
                        purchase.getPurchaseState() == 1);
            }

        } else
            setAdsRemoved(false);
    }

    /**
     * Asks for details of the single remove-ads product; the callback runs later and launches the
     * flow with the given activity.
     */
    public void startPurchase(final Activity activity) {
        List<String> skuList = new ArrayList<>();
        skuList.add(getRemoveAdsSku());

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) ->
                launchPurchaseFlow(activity, billingResult, skuDetailsList));
    }

    /**
     * apply() writes to disk asynchronously, but reads through the same SharedPreferences see the
     * new value at once.
     */
    public final void setAdsRemoved(boolean b) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("adsRemoved", b).apply();
        Log.d("Billing", "Purchase set to: " + b);
    }
}
