/*
 * Receives purchase updates from the billing client, logs each purchase's SKU and state, and
 * acknowledges every purchased one not yet acknowledged through the BillingClient passed to the
 * constructor. Acknowledgement uses PurchaseHelper's params and its listener, which ignores the
 * response.
 */
package eu.ixroto.buscoruna.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PurchaseListener implements PurchasesUpdatedListener {

    private BillingClient billing;

    public PurchaseListener(BillingClient billing) {
        this.billing = billing;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Response code 0 is BillingClient's OK. Any other code, or a null list, is ignored.
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (Purchase purchase : list) {
                Log.i("BusCoruna", "PURCHASE UPDATE " + purchase.getSku() + " | " + purchase.getPurchaseState());
                // State 1 is PURCHASED, so pending purchases and those already acknowledged are
                // skipped.
                if (purchase.getPurchaseState() == 1 && ! purchase.isAcknowledged()) {
                    if (billing != null) {
                        AcknowledgePurchaseParams params = PurchaseHelper.toAcknowledgeParams(purchase);
                        AcknowledgePurchaseResponseListener listener = PurchaseHelper.createAcknowledgeListener();
                        billing.acknowledgePurchase(params, listener);
                    } else {
                        // Without a client the purchase is only logged and stays unacknowledged.
                        Log.e("BusCoruna", "PURCHASE BILLING NULL");
                    }
                }
            }
        }
    }

}
