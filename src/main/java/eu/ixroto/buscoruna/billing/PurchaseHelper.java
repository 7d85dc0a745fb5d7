/*
 * Provides static helpers for acknowledging a Play Billing purchase. One builds acknowledge params
 * that carry the purchase's token, and the other returns a response listener that ignores the
 * result.
 */
package eu.ixroto.buscoruna.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public class PurchaseHelper {

    public static AcknowledgePurchaseParams toAcknowledgeParams(Purchase purchase) {
        AcknowledgePurchaseParams.Builder ackParams = AcknowledgePurchaseParams.newBuilder();
        ackParams.setPurchaseToken(purchase.getPurchaseToken());
        return ackParams.build();
    }

    public static AcknowledgePurchaseResponseListener createAcknowledgeListener() {
        return new AcknowledgePurchaseResponseListener() {
            // The body is empty, so the BillingResult is received and discarded.
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult responseCode) {
            }
        };
    }

}
