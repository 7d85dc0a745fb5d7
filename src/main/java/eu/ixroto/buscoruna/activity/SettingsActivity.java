/*
 * Builds the settings screen, where the language, theme, start-screen and launcher controls write
 * each change straight to the shared BusDatabase, and a Play Billing connection drives the
 * subscription section. onCreate inflates the layout, restores and wires each group of controls,
 * looks up the subscription views and then calls connectBilling. When the connection succeeds, the
 * code does one of two things, depending on prefs.hasNoAds(). It either queries the
 * "remove_ads_19" subscription to show its price and enable the buy button, or it checks owned
 * purchases to show the thanks text. Purchases finished in the billing flow reach
 * SettingsPurchaseListener, which runs the base PurchaseListener handling, hides the offer views
 * and sets the ads flag. The views must be looked up before connectBilling, because the
 * asynchronous billing callbacks update them.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;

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
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.billing.PurchaseListener;
import eu.ixroto.buscoruna.model.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings activity; every control writes its value through prefs as soon as it changes, so there
 * is no save step and no state to keep across onDestroy.
 */
public final class SettingsActivity extends BaseActivity {

    /**
     * Singleton store used both for the language setting and for the string key/value config
     * entries read and written below.
     */
    private BusDatabase prefs;
    /**
     * Built in connectBilling and then shared by launchPurchase, checkPremiumPurchase and the
     * purchase listener, so it must be assigned before any of them runs.
     */
    private BillingClient billingClient;
    /**
     * Stays null until the SKU details query returns a non-empty list; the buy button gets its
     * click listener only after this is set, so launchPurchase never runs with it null.
     */
    private SkuDetails selectedProduct = null;

    private TextView subscriptionTitle;
    private Button buyButton;
    private TextView subscriptionInfo;
    private TextView subscriptionInfo2;
    private TextView subscriptionInfoEmail;
    private TextView subscriptionEmail;
    private TextView thanksText;
    private ProgressBar progressBar;
    private TextView priceText;
    private LinearLayout buyLayout;
    private CardView promoCard;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = BusDatabase.getInstance(this);

        setContentView(R.layout.main_settings_old);
        setTitle(R.string.settings);

        setupToolbar();

        RadioButton rb_es = findViewById(R.id.lang_spanish);
        RadioButton rb_ga = findViewById(R.id.lang_galician);

        // The checked state is restored before the listeners are attached, so restoring it neither
        // writes the language nor opens the dialog.
        rb_ga.setChecked(prefs.galician);
        rb_es.setChecked(!prefs.galician);

        // Switching buttons fires both listeners, one with false for the button being unchecked;
        // only the newly checked one stores its language code and shows the notice.
        rb_es.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.setDefaultLanguage(Language.SPANISH.getCode());
                    showLanguageChangedDialog();
                }
            }
        });

        rb_ga.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.setDefaultLanguage(Language.GALICIAN.getCode());
                    showLanguageChangedDialog();
                }
            }
        });

        // Theme and start-screen controls are restored after their listeners are attached, so
        // restoring them also writes the restored value back.
        setupThemeControls();
        setupInitActivityControls();
        setupFavoritesControls();

        subscriptionTitle = findViewById(R.id.tv_subscription_title);
        buyButton = findViewById(R.id.buttonBuy);
        subscriptionInfo = findViewById(R.id.tv_subscription_info);
        subscriptionInfo2 = findViewById(R.id.tv_subscription_info2);
        subscriptionInfoEmail = findViewById(R.id.tv_subscription_info_email);
        subscriptionEmail = findViewById(R.id.tv_subscription_email);
        thanksText = findViewById(R.id.tv_subscription_thanks);
        progressBar = findViewById(R.id.progressBar);
        buyLayout = findViewById(R.id.buyLayout);
        priceText = findViewById(R.id.priceText);
        promoCard = findViewById(R.id.card_promo_pro);

        // When hasNoAds() is false the whole subscription block, the promo card included, is
        // hidden; connectBilling then takes the branch that only checks owned purchases.
        if (!prefs.hasNoAds()) {
            subscriptionTitle.setVisibility(View.GONE);
            subscriptionInfo.setVisibility(View.GONE);
            subscriptionInfo2.setVisibility(View.GONE);
            subscriptionInfoEmail.setVisibility(View.GONE);
            subscriptionEmail.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            buyLayout.setVisibility(View.GONE);
            thanksText.setVisibility(View.GONE);
            promoCard.setVisibility(View.GONE);

        }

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
        // Starts the Play purchase UI for the product from the SKU query; the outcome is delivered
        // to the listener set in connectBilling, not returned here.
        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
        flowBuilder.setSkuDetails(selectedProduct);
        BillingFlowParams flowParams = flowBuilder.build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    private void checkPremiumPurchase() {
        // Synchronous lookup of owned subscriptions ("subs" type); response code 0 is the
        // library's OK, and any other code leaves the screen unchanged.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        if (purchasesResult.getBillingResult().getResponseCode() == 0) {
            boolean hasPremium = false;
            if (purchasesResult.getPurchasesList() != null) {
                for (Purchase p : purchasesResult.getPurchasesList()) {
                    Log.i("BusCoruna", "PURCHASE OFF " + p.getSku() + " | " + p.getPurchaseState());
                    // Purchase state 1 is the library's PURCHASED state, and any of three SKUs
                    // counts, compared without case; for example "PREMIUM" in state 1 sets
                    // hasPremium, while the same SKU still pending does not.
                    if (p.getPurchaseState() == 1
                            && (p.getSku().equalsIgnoreCase("remove_ads_19") || p.getSku().equalsIgnoreCase("premium") || p.getSku().equalsIgnoreCase("premiumpromo"))) {
                        hasPremium = true;
                    }
                }
            }
            // Only shows the thanks text; nothing is hidden here, because this branch runs only
            // when onCreate has already hidden the offer views.
            if (hasPremium) {
                thanksText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void connectBilling() {
        // The purchase-updates listener has to be given to the builder before build(), because the
        // client reports completed billing flows to it.
        BillingClient.Builder billingBuilder = BillingClient.newBuilder(this);
        billingBuilder.setListener(new SettingsPurchaseListener(billingClient));
        // Lets the client accept purchases that are still pending as well as completed ones.
        billingBuilder.enablePendingPurchases();
        billingClient = billingBuilder.build();
        // startConnection returns at once; all later work happens in these callbacks once the
        // service answers.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    Log.i("BusCoruna", "Billing service connected");
                    // hasNoAds() true means the offer is shown: query the subscription's details
                    // to fill the price and the buy button; otherwise only check what is already
                    // owned.
                    if (prefs.hasNoAds()) {
                        // Query product details
                        List<String> skuList = new ArrayList<>();
                        skuList.add("remove_ads_19");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList);
                        params.setType("subs");
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // A failed or empty result leaves the progress bar spinning and
                                // the buy layout hidden, so no purchase can be started.
                                if (billingResult.getResponseCode() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {

                                    selectedProduct = skuDetailsList.get(0);

                                    progressBar.setVisibility(View.GONE);
                                    buyLayout.setVisibility(View.VISIBLE);
                                    // Prepends the price to the label's current text; with price
                                    // "1,99 €" and label "/ year" the label becomes "1,99 €  /
                                    // year".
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

                    } else {
                        checkPremiumPurchase();
                    }

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; the screen keeps whatever state it reached before the disconnect.
                Log.i("BusCoruna", "Billing service disconnected");
            }
        });
    }

    /**
     * Inner class so it can reach the activity's views, prefs and billingClient field when an
     * update arrives.
     */
    public class SettingsPurchaseListener extends PurchaseListener {
        public SettingsPurchaseListener(BillingClient billingClient) {
            super(billingClient);
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // The base handling runs on a new PurchaseListener built from the activity's
            // billingClient field, read when the update arrives, not from the value given to this
            // listener's constructor.
            new PurchaseListener(SettingsActivity.this.billingClient).onPurchasesUpdated(result, purchases);

            // Requires both an OK response and at least one purchased premium SKU; a cancelled
            // flow or a pending purchase leaves the offer on screen.
            if (result.getResponseCode() == 0 && hasPremiumPurchase(purchases)) {
                subscriptionTitle.setVisibility(View.GONE);
                subscriptionInfo.setVisibility(View.GONE);
                subscriptionInfo2.setVisibility(View.GONE);
                subscriptionInfoEmail.setVisibility(View.GONE);
                subscriptionEmail.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                buyLayout.setVisibility(View.GONE);
                thanksText.setVisibility(View.VISIBLE);
                // Stores the ads flag so later screens read hasNoAds() from the updated state.
                prefs.setAdsFlagOne();
            }

        }
    }

    private void setupFavoritesControls() {
        final View favoritasLayout = findViewById(R.id.layoutFavoritas);
        Switch switchFavoritas = findViewById(R.id.switchFavoritas);
        // Defaults to true when unset; the value is stored as the strings "YES"/"NO" and read back
        // as a boolean.
        boolean launcherHasFavs = prefs.getConfigBoolean("LAUNCHER_HAS_FAVS", true);
        switchFavoritas.setChecked(launcherHasFavs);
        // Hides the count slider at start when the section is off, matching what the switch
        // listener does later.
        if (!launcherHasFavs)
            favoritasLayout.setVisibility(View.GONE);
        switchFavoritas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setConfig("LAUNCHER_HAS_FAVS", isChecked ? "YES" : "NO");
                favoritasLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        SeekBar seekbarFavoritas = findViewById(R.id.seekBarFavoritas);
        final TextView valueFavoritas = findViewById(R.id.seekBarFavoritasText);
        // A one-element array, so the anonymous listener can change a value captured from this
        // final local.
        final Integer[] favsNum = {prefs.getConfigInteger("LAUNCHER_FAV_NUM", 2)};

        valueFavoritas.setText(getResources().getString(R.string.config_launcher_stops, favsNum[0]));

        // The SeekBar's progress starts at 0 and counts start at 2, so progress is the count minus
        // 2; a stored 5 gives progress 3, and the default 2 gives 0.
        seekbarFavoritas.setProgress(favsNum[0] - 2);

        seekbarFavoritas.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, dragging included, writes the new count at once; progress 0 gives
                // count 2 and the label "2" filled into config_launcher_stops.
                favsNum[0] = progress + 2;
                valueFavoritas.setText(getResources().getString(R.string.config_launcher_stops, favsNum[0]));
                prefs.setConfig("LAUNCHER_FAV_NUM", favsNum[0].toString());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The nearby-stops section repeats the favourites pattern with its own keys: a switch
        // stored as "YES"/"NO" and a count stored as progress + 2.
        final View cercanasLayout = findViewById(R.id.layoutCercanas);
        Switch switchCercanas = findViewById(R.id.switchCercanas);
        boolean launcherHasClose = prefs.getConfigBoolean("LAUNCHER_HAS_NEAR", true);
        switchCercanas.setChecked(launcherHasClose);
        if (!launcherHasClose)
            cercanasLayout.setVisibility(View.GONE);
        switchCercanas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setConfig("LAUNCHER_HAS_NEAR", isChecked ? "YES" : "NO");
                cercanasLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        SeekBar seekbarCercanas = findViewById(R.id.seekBarCercanas);
        final TextView valueCercanas = findViewById(R.id.seekBarCercanasText);

        // Defaults to 2 when unset; the array wrapper lets the listener below update it.
        final Integer[] nearNum = {prefs.getConfigInteger("LAUNCHER_NEAR_NUM", 2)};

        valueCercanas.setText(getResources().getString(R.string.config_launcher_stops, nearNum[0]));

        // Set before the listener is attached, so restoring the position does not write it back.
        seekbarCercanas.setProgress(nearNum[0] - 2);

        seekbarCercanas.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 3 stores "5" under LAUNCHER_NEAR_NUM and shows 5 in the label.
                nearNum[0] = progress + 2;
                valueCercanas.setText(getResources().getString(R.string.config_launcher_stops, nearNum[0]));
                prefs.setConfig("LAUNCHER_NEAR_NUM", nearNum[0].toString());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    /**
     * Stores which screen the app opens at, as one of the tokens INICIO, LINEAS, FAV or CERCANAS
     * under INIT_ACTIVITY.
     */
    private void setupInitActivityControls() {
        RadioButton rb_inicio = (RadioButton) findViewById(R.id.radio_inicio);
        RadioButton rb_lineas = (RadioButton) findViewById(R.id.radio_lineas);
        RadioButton rb_favoritas = (RadioButton) findViewById(R.id.radio_favoritas);
        RadioButton rb_cercanas = (RadioButton) findViewById(R.id.radio_cercanas);

        // Each button writes its token only when it becomes checked, and ignores the matching
        // uncheck event from the previous choice.
        rb_inicio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.setConfig("INIT_ACTIVITY", "INICIO");
                }
            }
        });

        rb_lineas.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.setConfig("INIT_ACTIVITY", "LINEAS");
                }
            }
        });

        rb_favoritas.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.setConfig("INIT_ACTIVITY", "FAV");
                }
            }
        });

        rb_cercanas.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.setConfig("INIT_ACTIVITY", "CERCANAS");
                }
            }
        });

        // The listeners are attached above, so restoring fires them: a missing value checks
        // rb_inicio and writes "INICIO", while an unrecognised value checks no button and writes
        // nothing.
        String init = prefs.getConfig("INIT_ACTIVITY");
        if (init == null)
            rb_inicio.setChecked(true);
        else if ("INICIO".equalsIgnoreCase(init))
            rb_inicio.setChecked(true);
        else if ("LINEAS".equalsIgnoreCase(init))
            rb_lineas.setChecked(true);
        else if ("FAV".equalsIgnoreCase(init))
            rb_favoritas.setChecked(true);
        else if ("CERCANAS".equalsIgnoreCase(init))
            rb_cercanas.setChecked(true);
    }

    /**
     * Applies and stores the night mode; each choice calls AppCompatDelegate at once and saves
     * THEME_LIGHT, THEME_DARK or THEME_DEVICE.
     */
    private void setupThemeControls() {
        RadioButton theme_light = (RadioButton) findViewById(R.id.theme_light);
        RadioButton theme_dark = (RadioButton) findViewById(R.id.theme_dark);
        RadioButton theme_device = (RadioButton) findViewById(R.id.theme_device);

        theme_light.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // setDefaultNightMode changes the app-wide mode right away, so open AppCompat
                    // activities switch theme without waiting for the next launch.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    prefs.setConfig("THEME", "THEME_LIGHT");
                }
            }
        });

        theme_dark.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    prefs.setConfig("THEME", "THEME_DARK");
                }
            }
        });

        theme_device.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    prefs.setConfig("THEME", "THEME_DEVICE");
                }
            }
        });

        // Restored after the listeners are attached, so a missing THEME checks theme_device, which
        // then writes "THEME_DEVICE" and applies MODE_NIGHT_FOLLOW_SYSTEM.
        String theme = prefs.getConfig("THEME");
        if (theme == null)
            theme_device.setChecked(true);
        else if ("THEME_LIGHT".equalsIgnoreCase(theme))
            theme_light.setChecked(true);
        else if ("THEME_DARK".equalsIgnoreCase(theme))
            theme_dark.setChecked(true);
        else if ("THEME_DEVICE".equalsIgnoreCase(theme))
            theme_device.setChecked(true);
    }

    /**
     * Null-safe check for the purchase listener: a null list, null entries and null SKUs are
     * skipped, and it returns true on the first purchased (state 1) premium SKU.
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

    private void showLanguageChangedDialog() {
        // Shows the title and message dialog once the new language code has been stored.
        DialogHelper.createDialogWithTitleRes(SettingsActivity.this, R.string.language_alert_title, R.string.language_alert_message, 0, null).show();
    }

}
