// Stand-in for Google Play Billing 3.x: a client that answers as for an unpaid user.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** The products on sale: type, sku id, price. */
    private static final String[][] CATALOGUE = {{SkuType.SUBS, "remove_ads_19", "1,99 €"}};

    /** Purchases by sku type: none unless a test added one. */
    private static final Map<String, List<Purchase>> PURCHASES = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: a purchase the user owns, reported by queryPurchases(skuType). */
    public static synchronized void addTestPurchase(String skuType, Purchase purchase) {
        if (!PURCHASES.containsKey(skuType)) {
            PURCHASES.put(skuType, new ArrayList<Purchase>());
        }
        PURCHASES.get(skuType).add(purchase);
    }

    /** Test hook: forget the purchases added by addTestPurchase. */
    public static synchronized void clearTestPurchases() {
        PURCHASES.clear();
    }

    /**
     * The context is ignored here; Play Billing's builder keeps it and uses it to bind to the
     * store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks, while Play Billing 3.x throws IllegalArgumentException if no
         * listener is set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Always reports OK on the main looper, with no connection made. Play Billing can also report
     * a setup failure or a disconnection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String[] product : CATALOGUE) {
            if (product[0].equals(params.skuType) && params.skusList.contains(product[1])) {
                details.add(new SkuDetails(product[2]));
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    /** The flow ends unpaid: the user cancels it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (PURCHASES.containsKey(skuType)) {
                list.addAll(PURCHASES.get(skuType));
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    /** Marks the purchases with the params' token acknowledged (read it with Purchase.isAcknowledged()). */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        synchronized (BillingClient.class) {
            for (List<Purchase> list : PURCHASES.values()) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.acknowledged = true;
                    }
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            }
        });
    }
}
