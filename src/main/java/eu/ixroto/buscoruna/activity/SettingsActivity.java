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

import androidx.cardview.widget.CardView;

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
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.billing.PurchaseListener;
import eu.ixroto.buscoruna.model.Language;

import java.util.ArrayList;
import java.util.List;

public final class SettingsActivity extends BaseActivity {

    private BusDatabase prefs;
    private c_2 billingClient;
    private j selectedProduct = null;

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

        rb_ga.setChecked(prefs.galician);
        rb_es.setChecked(!prefs.galician);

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
        f_2.a_2 flowBuilder = f_2.e();
        flowBuilder.b(selectedProduct);
        f_2 flowParams = flowBuilder.a();
        billingClient.b(this, flowParams);
    }

    private void checkPremiumPurchase() {
        h.a_2 purchasesResult = billingClient.d("subs");
        if (purchasesResult.a().a() == 0) {
            boolean hasPremium = false;
            if (purchasesResult.b() != null) {
                for (h p : purchasesResult.b()) {
                    Log.i("BusCoruna", "PURCHASE OFF " + p.e() + " | " + p.b());
                    if (p.b() == 1
                            && (p.e().equalsIgnoreCase("remove_ads_19") || p.e().equalsIgnoreCase("premium") || p.e().equalsIgnoreCase("premiumpromo"))) {
                        hasPremium = true;
                    }
                }
            }
            if (hasPremium) {
                thanksText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void connectBilling() {
        c_2.a_2 billingBuilder = c_2.c(this);
        billingBuilder.c(new SettingsPurchaseListener(billingClient));
        billingBuilder.b();
        billingClient = billingBuilder.a();
        billingClient.f(new e_2() {
            @Override
            public void a(g_2 billingResult) {
                if (billingResult.a() == 0) {
                    Log.i("BusCoruna", "Billing service connected");
                    if (prefs.hasNoAds()) {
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

                    } else {
                        checkPremiumPurchase();
                    }

                }
            }

            @Override
            public void b() {
                Log.i("BusCoruna", "Billing service disconnected");
            }
        });
    }

    public class SettingsPurchaseListener extends PurchaseListener {
        public SettingsPurchaseListener(c_2 billingClient) {
            super(billingClient);
        }

        @Override
        public void a(g_2 result, List<h> purchases) {
            super.a(result, purchases);

            if (result.a() == 0 && hasPremiumPurchase(purchases)) {
                subscriptionTitle.setVisibility(View.GONE);
                subscriptionInfo.setVisibility(View.GONE);
                subscriptionInfo2.setVisibility(View.GONE);
                subscriptionInfoEmail.setVisibility(View.GONE);
                subscriptionEmail.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                buyLayout.setVisibility(View.GONE);
                thanksText.setVisibility(View.VISIBLE);
                prefs.setAdsFlagOne();
            }

        }
    }

    private void setupFavoritesControls() {
        final View favoritasLayout = findViewById(R.id.layoutFavoritas);
        Switch switchFavoritas = findViewById(R.id.switchFavoritas);
        boolean launcherHasFavs = prefs.getConfigBoolean("LAUNCHER_HAS_FAVS", true);
        switchFavoritas.setChecked(launcherHasFavs);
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
        final Integer[] favsNum = {prefs.getConfigInteger("LAUNCHER_FAV_NUM", 2)};

        valueFavoritas.setText(getResources().getString(R.string.config_launcher_stops, favsNum[0]));

        seekbarFavoritas.setProgress(favsNum[0] - 2);

        seekbarFavoritas.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

        final Integer[] nearNum = {prefs.getConfigInteger("LAUNCHER_NEAR_NUM", 2)};

        valueCercanas.setText(getResources().getString(R.string.config_launcher_stops, nearNum[0]));

        seekbarCercanas.setProgress(nearNum[0] - 2);

        seekbarCercanas.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

    private void setupInitActivityControls() {
        RadioButton rb_inicio = (RadioButton) findViewById(R.id.radio_inicio);
        RadioButton rb_lineas = (RadioButton) findViewById(R.id.radio_lineas);
        RadioButton rb_favoritas = (RadioButton) findViewById(R.id.radio_favoritas);
        RadioButton rb_cercanas = (RadioButton) findViewById(R.id.radio_cercanas);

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

    private void setupThemeControls() {
        RadioButton theme_light = (RadioButton) findViewById(R.id.theme_light);
        RadioButton theme_dark = (RadioButton) findViewById(R.id.theme_dark);
        RadioButton theme_device = (RadioButton) findViewById(R.id.theme_device);

        theme_light.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    androidx.appcompat.app.e_2.F(1);
                    prefs.setConfig("THEME", "THEME_LIGHT");
                }
            }
        });

        theme_dark.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    androidx.appcompat.app.e_2.F(2);
                    prefs.setConfig("THEME", "THEME_DARK");
                }
            }
        });

        theme_device.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    androidx.appcompat.app.e_2.F(-1);
                    prefs.setConfig("THEME", "THEME_DEVICE");
                }
            }
        });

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

    private void showLanguageChangedDialog() {
        DialogHelper.createDialogWithTitleRes(SettingsActivity.this, R.string.language_alert_title, R.string.language_alert_message, 0, null).show();
    }

}
