/*
 * Dedicated purchase screen for the "remove_ads_19" subscription. onCreate inflates the layout,
 * looks up the offer views and calls connectBilling. Once the billing service connects, a SKU
 * details query fills in the price, hides the progress bar and enables the buy button, which
 * starts the billing flow. Unlike the settings screen, the query runs whatever hasNoAds() returns.
 * Purchase results reach SubscriptionPurchaseListener, which runs the base PurchaseListener
 * handling and, on a purchased premium SKU, hides the offer, shows the thanks text and sets the
 * ads flag.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.billing.PurchaseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchase screen whose offer views are all looked up in onCreate, before connectBilling, because
 * the billing callbacks update them.
 */
public final class SubscriptionActivity extends BaseActivity {

    private BusDatabase prefs;
    private BillingClient billingClient;
    /**
     * Null until the SKU query returns a product; the buy button only gets its listener after this
     * is assigned.
     */
    private SkuDetails selectedProduct = null;

    private Button buyButton;
    private TextView subscriptionInfo;
    private TextView subscriptionInfo2;
    private TextView subscriptionInfoEmail;
    private TextView subscriptionEmail;
    private TextView thanksText;
    private ProgressBar progressBar;
    private TextView priceText;
    private LinearLayout buyLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = BusDatabase.getInstance(this);

        // This layout has no title view, so the listener below hides fewer views than the settings
        // version.
        setContentView(R.layout.main_subscription);

        setupToolbar();

        buyButton = findViewById(R.id.buttonBuy);
        subscriptionInfo = findViewById(R.id.tv_subscription_info);
        subscriptionInfo2 = findViewById(R.id.tv_subscription_info2);
        subscriptionInfoEmail = findViewById(R.id.tv_subscription_info_email);
        subscriptionEmail = findViewById(R.id.tv_subscription_email);
        thanksText = findViewById(R.id.tv_subscription_thanks);
        progressBar = findViewById(R.id.progressBar);
        buyLayout = findViewById(R.id.buyLayout);
        priceText = findViewById(R.id.priceText);


        // BILLING
        connectBilling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * BILLING
     **/

    private void launchPurchase() {
        // Opens the Play purchase UI for selectedProduct; the result arrives later at
        // SubscriptionPurchaseListener.
        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
        flowBuilder.setSkuDetails(selectedProduct);
        BillingFlowParams flowParams = flowBuilder.build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    private void connectBilling() {
        BillingClient.Builder billingBuilder = BillingClient.newBuilder(this);
        // The purchase-updates listener is fixed on the builder before build(), since the client
        // delivers billing-flow results to it.
        billingBuilder.setListener(new SubscriptionPurchaseListener(billingClient));
        billingBuilder.enablePendingPurchases();
        billingClient = billingBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is the library's OK; on any other code the progress bar keeps
                // spinning and the buy layout stays hidden.
                if (billingResult.getResponseCode() == 0) {
                    Log.i("BusCoruna", "Billing service connected");
                    // Query product details
                    List<String> skuList = new ArrayList<>();
                    skuList.add("remove_ads_19");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList);
                    params.setType("subs");
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Only the first returned product is used; a null or empty list leaves
                            // the button without a click listener.
                            if (billingResult.getResponseCode() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {

                                selectedProduct = skuDetailsList.get(0);

                                progressBar.setVisibility(View.GONE);
                                buyLayout.setVisibility(View.VISIBLE);
                                // Prepends the price to the label's layout text, separated by two
                                // spaces.
                                priceText.setText(selectedProduct.getPrice() + "  " + priceText.getText());

                                buyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        launchPurchase();
                                    }
                                });
                            }
                        }
                    });

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; the view state is left as it was.
                Log.i("BusCoruna", "Billing service disconnected");
            }
        });
    }

    /**
     * Returns true on the first entry that is non-null, in state 1 (purchased) and has one of the
     * three premium SKUs compared without case; a null list gives false.
     */
    private static boolean hasPremiumPurchase(List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        }
        for (Purchase p : purchases) {
            if (p != null && p.getPurchaseState() == 1 && p.getSku() != null
                    && (p.getSku().equalsIgnoreCase("remove_ads_19") || p.getSku().equalsIgnoreCase("premium") || p.getSku().equalsIgnoreCase("premiumpromo"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner class so the callback can update this activity's views and prefs.
     */
    public class SubscriptionPurchaseListener extends PurchaseListener {
        public SubscriptionPurchaseListener(BillingClient billingClient) {
            super(billingClient);
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // The base handling uses the activity's billingClient field as read when the update
            // arrives, not the value passed to this listener's constructor.
            new PurchaseListener(SubscriptionActivity.this.billingClient).onPurchasesUpdated(result, purchases);

            // Cancelled, failed or still-pending purchases leave the offer visible so the user can
            // try again.
            if (result.getResponseCode() == 0 && hasPremiumPurchase(purchases)) {
                subscriptionInfo.setVisibility(View.GONE);
                subscriptionInfo2.setVisibility(View.GONE);
                subscriptionInfoEmail.setVisibility(View.GONE);
                subscriptionEmail.setVisibility(View.GONE);
                buyLayout.setVisibility(View.GONE);
                thanksText.setVisibility(View.VISIBLE);
                // Stores the ads flag so other screens read the purchase through hasNoAds().
                prefs.setAdsFlagOne();
            }

        }
    }
}
