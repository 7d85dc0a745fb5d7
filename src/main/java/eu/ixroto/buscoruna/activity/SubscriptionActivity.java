package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.billing.PurchaseListener;

import java.util.ArrayList;
import java.util.List;

public final class SubscriptionActivity extends BaseActivity {

    private BusDatabase prefs;
    private c_2 billingClient;
    private j selectedProduct = null;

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
        f_2.a_2 flowBuilder = f_2.e();
        flowBuilder.b(selectedProduct);
        f_2 flowParams = flowBuilder.a();
        billingClient.b(this, flowParams);
    }

    private void connectBilling() {
        c_2.a_2 billingBuilder = c_2.c(this);
        billingBuilder.c(new SubscriptionPurchaseListener(billingClient));
        billingBuilder.b();
        billingClient = billingBuilder.a();
        billingClient.f(new e_2() {
            @Override
            public void a(g_2 billingResult) {
                if (billingResult.a() == 0) {
                    Log.i("BusCoruna", "Billing service connected");
                    // Query product details
                    List<String> skuList = new ArrayList<>();
                    skuList.add("remove_ads_19");
                    k.a_2 params = k.c();
                    params.b(skuList);
                    params.c("subs");
                    billingClient.e(params.a(), new l() {
                        @Override
                        public void a(g_2 billingResult, List<j> skuDetailsList) {
                            if (billingResult.a() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {

                                selectedProduct = skuDetailsList.get(0);

                                progressBar.setVisibility(View.GONE);
                                buyLayout.setVisibility(View.VISIBLE);
                                priceText.setText(selectedProduct.a() + "  " + priceText.getText());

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
            public void b() {
                Log.i("BusCoruna", "Billing service disconnected");
            }
        });
    }

    private static boolean hasPremiumPurchase(List<h> purchases) {
        if (purchases == null) {
            return false;
        }
        for (h p : purchases) {
            if (p != null && p.b() == 1 && p.e() != null
                    && (p.e().equalsIgnoreCase("remove_ads_19") || p.e().equalsIgnoreCase("premium") || p.e().equalsIgnoreCase("premiumpromo"))) {
                return true;
            }
        }
        return false;
    }

    public class SubscriptionPurchaseListener extends PurchaseListener {
        public SubscriptionPurchaseListener(c_2 billingClient) {
            super(billingClient);
        }

        @Override
        public void a(g_2 result, List<h> purchases) {
            super.a(result, purchases);

            if (result.a() == 0 && hasPremiumPurchase(purchases)) {
                subscriptionInfo.setVisibility(View.GONE);
                subscriptionInfo2.setVisibility(View.GONE);
                subscriptionInfoEmail.setVisibility(View.GONE);
                subscriptionEmail.setVisibility(View.GONE);
                buyLayout.setVisibility(View.GONE);
                thanksText.setVisibility(View.VISIBLE);
                prefs.setAdsFlagOne();
            }

        }
    }
}
