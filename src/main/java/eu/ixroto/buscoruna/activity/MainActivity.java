/*
 * Main screen. A navigation drawer swaps screens in one content frame, and favourites and settings
 * state is shared with those screens through public getters. `onCreate` picks the start screen
 * from saved settings and sets up the drawer, ads and token upload. Each `onResume` opens a new
 * billing connection, and `checkPurchases` then decides whether ads stay off, or clears ads, shows
 * the ads menu item and starts the consent flow. After each resume, `updateContent` reloads
 * favourites and settings and rebuilds the home or favourites screen only when something changed.
 * Fragment swaps from the drawer go on the back stack and keep the checked item and title in step.
 */
package eu.ixroto.buscoruna.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.iid.FirebaseInstanceId;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.billing.PurchaseHelper;
import eu.ixroto.buscoruna.billing.PurchaseListener;
import eu.ixroto.buscoruna.fragment.LinesFragment;
import eu.ixroto.buscoruna.fragment.MainFragment;
import eu.ixroto.buscoruna.fragment.MapSearchFragment;
import eu.ixroto.buscoruna.fragment.NearbyMapFragment;
import eu.ixroto.buscoruna.fragment.StopsFragment;
import eu.ixroto.buscoruna.model.ListOptions;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.TripDetails;
import eu.ixroto.buscoruna.rest.Response;
import eu.ixroto.buscoruna.rest.RestApiAdapter;
import eu.ixroto.buscoruna.support.AppPreferences;
import eu.ixroto.buscoruna.support.AppVersion;
import eu.ixroto.buscoruna.support.CheckerThread;
import eu.ixroto.buscoruna.support.Navigator;
import eu.ixroto.buscoruna.support.UpdateNotifier;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

public class MainActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private BillingClient billingClient;
    public ConsentInformation consentInformation;
    private ConsentForm consentForm;
    /**
     * Assigned in `onCreate`; `updateContent` and `showFragment` depend on it.
     */
    private FragmentManager fragmentManager;
    private BusDatabase app;
    private boolean titleSet = false;
    /**
     * Settings loaded from the database in `onCreate` and reloaded by `updateContent` whenever
     * home is the checked item.
     */
    private ListOptions savedState;
    /**
     * `updateContent` refills this same list object in place instead of replacing it, so a
     * reference taken from `getLineas` sees the new favourites.
     */
    private List<TripDetails> lineas = new ArrayList<>();
    /**
     * When true, `updateContent` reloads favourites even if their ids match; `updateContent` does
     * not reset it, only `setForceReload` does.
     */
    private boolean forceReload = false;
    /**
     * The current flags are false when the fragment must be rebuilt on the next updateContent. They
     * are set back to true once that fragment has been replaced.
     */
    private boolean inicioCurrent = true;
    private boolean favoritasCurrent = true;
    /**
     * Null until `onCreateOptionsMenu` runs, which is why `setMapTypeItemVisible` checks it.
     */
    private MenuItem mapTypeItem = null;
    private SearchView searchView = null;
    /**
     * Set from outside through `setCurrentFragment`; the map-type menu item acts on it only when
     * it is one of the two map fragments.
     */
    private Fragment currentFragment = null;

    /**
     * Refreshes consent status and loads the form only when one is available; update failures are
     * ignored, so no form appears then.
     */
    private void initConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        int consentStatus = consentInformation.getConsentStatus();
                        Log.i("ConsentStatus1", String.valueOf(consentStatus));
                        if (consentInformation.isConsentFormAvailable()) {
                            loadConsentForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                    }
                });
    }

    /**
     * Checks subscriptions first, then in-app products only if no ad-free subscription was found.
     * Any purchase not yet acknowledged is acknowledged, whatever its state. If either query fails
     * or returns no list, nothing changes, and the ads state and menu stay as they were.
     */
    private void checkPurchases() {
        Purchase.PurchasesResult querySubsResult = billingClient.queryPurchases(
                BillingClient.SkuType.SUBS);
        if (querySubsResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK &&
                querySubsResult.getPurchasesList() != null) {
            boolean adFree = false;
            for (Purchase purchase : querySubsResult.getPurchasesList()) {
                Log.i("BusCoruna", "PURCHASE OFF " + purchase.getSku() + " | " + purchase.getPurchaseState());
                // Only a purchased subscription with one of these three product ids removes ads;
                // pending ones do not count.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                        (purchase.getSku().equalsIgnoreCase("remove_ads_19") || purchase.getSku().equalsIgnoreCase("premium")
                                || purchase.getSku().equalsIgnoreCase("premiumpromo"))) {
                    adFree = true;
                }
                if (!purchase.isAcknowledged() && billingClient != null) {
                    Log.i("BusCoruna", "PURCHASE OFF ACK " + purchase.getSku() + " | " + purchase.getPurchaseState());
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            PurchaseHelper.toAcknowledgeParams(purchase);
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            PurchaseHelper.createAcknowledgeListener());
                }
            }
            // An ad-free subscription skips the in-app query entirely.
            if (adFree) {
                app.setAdsFlagOne();
                setAdsMenuVisible(false);
            } else {
                Purchase.PurchasesResult queryInAppResult = billingClient.queryPurchases(
                        BillingClient.SkuType.INAPP);
                if (queryInAppResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        queryInAppResult.getPurchasesList() != null) {
                    boolean promoAdFree = false;
                    for (Purchase purchase : queryInAppResult.getPurchasesList()) {
                        Log.i("BusCoruna", "PURCHASE OFF " + purchase.getSku() + " | " + purchase.getPurchaseState());
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                purchase.getSku().equalsIgnoreCase("promo_ads")) {
                            promoAdFree = true;
                        }
                        if (!purchase.isAcknowledged() && billingClient != null) {
                            Log.i("BusCoruna", "PURCHASE OFF ACK " + purchase.getSku() + " | " + purchase.getPurchaseState());
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    PurchaseHelper.toAcknowledgeParams(purchase);
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    PurchaseHelper.createAcknowledgeListener());
                        }
                    }
                    // With no qualifying purchase in either list, ads are cleared, the menu offers
                    // removal and consent is requested; this is the only path that calls
                    // `initConsent`.
                    if (promoAdFree) {
                        app.setAdsFlagOne();
                        setAdsMenuVisible(false);
                    } else {
                        Log.i("BusCoruna", "PURCHASE REMOVE");
                        app.clearAds();
                        setAdsMenuVisible(true);
                        initConsent();
                    }
                }
            }
        }
    }

    /**
     * Only the values 0 and 1 from `checkAppUpdate` lead to any action. The value 0 runs the
     * update check and the background checker and asks for the privacy policy if needed. The value
     * 1 shows the changelog once the policy is accepted, and the policy dialog otherwise.
     */
    private void showChangelogOrRate() {
        AppPreferences appPreferences = new AppPreferences(this);
        int versionCheck = appPreferences.checkAppUpdate();
        if (versionCheck == 0) {
            new UpdateNotifier(this, "market://details?id=com.example.buscoruna").checkForUpdates();
            // Needs `app` to be set, which is why `onCreate` assigns it first.
            new CheckerThread(this, appPreferences, app).start();
            if (!appPreferences.isPrivacyPolicyAccepted()) {
                DialogHelper.createPrivacyPolicyDialog(this).show();
            }
        } else if (versionCheck == 1) {
            if (appPreferences.isPrivacyPolicyAccepted()) {
                DialogHelper.createSettingsDialog(this, getResources().getString(R.string.changelog_title)
                        + " " + AppVersion.getVersionName(this), R.string.changelog).show();
            } else {
                DialogHelper.createPrivacyPolicyDialog(this).show();
            }
        }
    }

    /**
     * A new client is built on every `onResume` and replaces the field. Purchases are checked only
     * after a successful setup.
     */
    private void startBillingConnection() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // The lambda reads `billingClient` when an update arrives, so it uses whichever client is
        // current then, not the one being built here.
        builder.setListener((result, purchases) -> new PurchaseListener(billingClient).onPurchasesUpdated(result, purchases));
        // The billing library requires pending purchases to be enabled before `build()`.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i("BusCoruna", "Billing service connected");
                    checkPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("BusCoruna", "Billing service disconnected");
            }
        });
    }

    /**
     * The first five items swap fragments through `showFragment`, so Back returns to the previous
     * screen. Every other item starts another activity or intent and leaves the content frame as
     * it is. The drawer closes in every case, and the listener always reports the selection as
     * handled.
     */
    private void setupNavigation() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navview);
        navigationView.inflateMenu(R.menu.menu_navview);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Fragment fragment = null;
                switch (menuItem.getItemId()) {
                    case R.id.menu_inicio:
                        fragment = new MainFragment();
                        break;
                    case R.id.menu_lineas:
                        fragment = new LinesFragment();
                        break;
                    case R.id.menu_favoritas:
                        fragment = new StopsFragment();
                        break;
                    case R.id.menu_rutas:
                        fragment = new MapSearchFragment();
                        break;
                    case R.id.menu_cercanas:
                        fragment = new NearbyMapFragment();
                        break;
                    case R.id.menu_ajustes:
                        Navigator.openSettings(MainActivity.this);
                        break;
                    case R.id.menu_ads:
                        Navigator.openSubscription(MainActivity.this);
                        break;
                    case R.id.menu_tarifas:
                        Navigator.openInfo(MainActivity.this);
                        break;
                    case R.id.menu_acerca:
                        Navigator.openHelp(MainActivity.this);
                        break;
                    case R.id.menu_blog:
                        String url = getResources().getString(R.string.url_bus_urbano);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(webIntent);
                        break;
                    case R.id.menu_metrobus:
                        // When the other app is not installed, the launch intent is null and the
                        // call on it throws; the catch then opens its store listing instead.
                        try {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.pangeasistemas.busgalicia");
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(launchIntent);
                        } catch (Exception e) {
                            Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pangeasistemas.busgalicia"));
                            startActivity(webViewIntent);
                        }
                        break;
                }
                if (fragment != null) {
                    showFragment(fragment);
                    menuItem.setChecked(true);
                    // `showFragment` already set a title; this sets it again, from the menu item's
                    // own title for every screen except home.
                    if (fragment instanceof MainFragment) {
                        getSupportActionBar().setTitle(R.string.app_name);
                    } else {
                        getSupportActionBar().setTitle(menuItem.getTitle());
                    }
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    /**
     * When a form loads and consent is required, it is shown. Dismissing it reloads the form,
     * which shows again while the status is still REQUIRED. Load failures are ignored.
     */
    private void loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
                MainActivity.this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm formParam) {
                        consentForm = formParam;
                        int consentStatus = consentInformation.getConsentStatus();
                        Log.i("ConsentStatus", String.valueOf(consentStatus));
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    MainActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            loadConsentForm();
                                        }
                                    });
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                    }
                }
        );
    }

    /**
     * Uploads the messaging token only when the `COLLECT_TOKEN` parameter equals "true" in any
     * case. The reply is only logged.
     */
    private void sendTokenToServer() {
        if ("true".equalsIgnoreCase(app.getParameter("COLLECT_TOKEN"))) {
            String token = FirebaseInstanceId.getInstance().getToken();
            // A trailing slash is appended because Retrofit requires base URLs to end with one.
            Call<Response> call = new RestApiAdapter().establecerConexionRestAPI(
                            app.getParameter("COLLECT_TOKEN_URL") + "/")
                    .liveToken(token);
            call.enqueue(new Callback<Response>() {
                @Override
                public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                    if (response.isSuccessful()) {
                        Log.i("BusCoruna", "Respuesta servidor: OK");
                    } else {
                        Log.i("BusCoruna", "Respuesta servidor: KO");
                    }
                }

                @Override
                public void onFailure(Call<Response> call, Throwable t) {
                    Log.i("BusCoruna", "Respuesta servidor: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Guarded because the billing callback may run when the drawer or its menu item is not
     * available.
     */
    private void setAdsMenuVisible(boolean visible) {
        if (navigationView != null && navigationView.getMenu() != null) {
            MenuItem adsMenuItem = navigationView.getMenu().findItem(R.id.menu_ads);
            if (adsMenuItem != null) {
                adsMenuItem.setVisible(visible);
            }
        }
    }

    public ListOptions getSavedState() {
        return savedState;
    }

    public List<TripDetails> getLineas() {
        return lineas;
    }

    public boolean isInicioCurrent() {
        return inicioCurrent;
    }

    public boolean isForceReload() {
        return forceReload;
    }

    /**
     * Lists differ when their sizes differ or any pair at the same index has unequal
     * getFavoriteId(); other fields are not compared. For example, [id 1, id 2] against [id 2, id 1]
     * differ, while the same ids in the same sequence do not. Both lists must be non-null.
     */
    public boolean linesDiffer(List<TripDetails> lineas1, List<TripDetails> lineas2) {
        int size1 = lineas1.size();
        int size2 = lineas2.size();

        if (size1 != size2) {
            return true;
        }

        for (int i = 0; i < size1; ++i) {
            if (!lineas1.get(i).getFavoriteId().equals(lineas2.get(i).getFavoriteId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs after every resume. It first reloads favourites when forced or when their ids differ,
     * and marks both home and favourites stale. Only the screen checked in the drawer is then
     * rebuilt. For example, stored favourites [3,5] becoming [3,5,8] with home checked rebuilds
     * `MainFragment`, but `favoritasCurrent` stays false. A later call with favourites checked
     * then rebuilds `StopsFragment` even if nothing new changed. These replacements are not added
     * to the back stack.
     */
    public void updateContent() {
        if (navigationView != null) {
            boolean inicioChecked = navigationView.getMenu().findItem(R.id.menu_inicio).isChecked();
            boolean favoritasChecked = navigationView.getMenu().findItem(R.id.menu_favoritas).isChecked();
            ArrayList<TripDetails> nuevasLineas = app.getFavorites();
            boolean changed = false;
            if (forceReload || linesDiffer(this.lineas, nuevasLineas)) {
                lineas.clear();
                lineas.addAll(nuevasLineas);
                // Line icons are not part of the stored favourites, so each refill fetches them
                // again.
                for (TripDetails item : lineas) {
                    item.setLineIcons(app.getLineIcons(item));
                }
                changed = true;
                inicioCurrent = false;
                favoritasCurrent = false;
            }
            if (inicioChecked) {
                ListOptions oldSavedState = this.savedState;
                this.savedState = app.loadSettings();
                // Reloaded settings that differ from the previous ones also rebuild home, for
                // example after returning from the settings screen.
                if (!inicioCurrent || changed || !this.savedState.equals(oldSavedState)) {
                    inicioCurrent = true;
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, new MainFragment());
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }
            } else if (favoritasChecked && (!favoritasCurrent || changed)) {
                favoritasCurrent = true;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, new StopsFragment());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        }
    }

    /**
     * Adds each swap to the back stack, then syncs the drawer's checked item and the title to the
     * new fragment.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.content_frame, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        updateTitleForFragment(fragment);
    }

    public void setCurrentFragment(Fragment fragment) {
        this.currentFragment = fragment;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public void setMapTypeItemVisible(boolean visible) {
        if (mapTypeItem != null) {
            mapTypeItem.setVisible(visible);
        }
    }

    /**
     * True while the toolbar search field is open.
     */
    public boolean isSearchActive() {
        return searchView != null && !searchView.isIconified();
    }

    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void showLocationPrompt() {
        Snackbar.make(findViewById(R.id.content_frame), R.string.location_prompt, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Only the loaded settings change; the stored LAUNCHER_HAS_NEAR is left as it is.
     */
    public void setNearbyEnabled(boolean enabled) {
        // `savedState` is set in `onCreate`, so this is only valid after that.
        savedState.setNearbyEnabled(enabled);
    }

    /**
     * Fragment types not listed here leave the checked item and title as they were. The first call
     * ever, made from `onCreate`, always ends with `app_name`, so a Lines start screen is checked
     * as Lines but titled with the app name.
     */
    public void updateTitleForFragment(Fragment fragment) {
        if (fragment instanceof MainFragment) {
            navigationView.setCheckedItem(R.id.menu_inicio);
            getSupportActionBar().setTitle(R.string.app_name);
        } else if (fragment instanceof LinesFragment) {
            navigationView.setCheckedItem(R.id.menu_lineas);
            getSupportActionBar().setTitle(R.string.nav_lineas);
        } else if (fragment instanceof StopsFragment) {
            navigationView.setCheckedItem(R.id.menu_favoritas);
            getSupportActionBar().setTitle(R.string.nav_favoritas);
        } else if (fragment instanceof NearbyMapFragment) {
            navigationView.setCheckedItem(R.id.menu_cercanas);
            getSupportActionBar().setTitle(R.string.nav_cercanas);
        } else if (fragment instanceof MapSearchFragment) {
            navigationView.setCheckedItem(R.id.menu_rutas);
            getSupportActionBar().setTitle(R.string.nav_rutas);
        }
        if (!titleSet) {
            getSupportActionBar().setTitle(R.string.app_name);
            titleSet = true;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Assigned before anything else, because the changelog check and every later step use the
        // database.
        app = BusDatabase.getInstance(this);
        showChangelogOrRate();
        // The layout must be set before the toolbar and drawer look up their views.
        setContentView(R.layout.activity_main);
        setupToolbar();
        setupNavigation();
        // Only `THEME_DARK` forces night mode; any other value leaves the default night mode
        // untouched.
        if ("THEME_DARK".equalsIgnoreCase(app.getConfig("THEME"))) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        savedState = app.loadSettings();
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The saved INIT_ACTIVITY picks the start screen, and any other value opens home.
        // Favourites are only loaded for home. For the other screens, the list stays empty until updateContent
        // finds it differs from the stored favourites.
        Fragment start;
        if ("LINEAS".equalsIgnoreCase(savedState.getInitActivity())) {
            start = new LinesFragment();
        } else if ("FAV".equalsIgnoreCase(savedState.getInitActivity())) {
            start = new StopsFragment();
        } else if ("CERCANAS".equalsIgnoreCase(savedState.getInitActivity())) {
            start = new NearbyMapFragment();
        } else {
            lineas = app.getFavorites();
            for (TripDetails item : lineas) {
                item.setLineIcons(app.getLineIcons(item));
            }
            start = new MainFragment();
        }
        transaction.replace(R.id.content_frame, start);
        updateTitleForFragment(start);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        // The ads SDK is started only when `hasNoAds()` returns true; its completion status is
        // ignored.
        if (app.hasNoAds()) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }
        sendTokenToServer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Wires the toolbar search to this activity's searchable configuration, so
        // `isSearchActive` works only after this point.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            // Returning false leaves suggestion selection to the default behaviour.
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            // Reads the stop id from the suggestion row's `_ID` column, loads that stop and opens
            // its times, then consumes the click.
            public boolean onSuggestionClick(int position) {
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                Integer id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                Stop stop = app.getStopById(id);
                Navigator.openStopTimes(MainActivity.this, stop);
                return true;
            }
        });
        mapTypeItem = menu.findItem(R.id.map_type_selector);
        mapTypeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the two map fragments can toggle; for any other current fragment the click
                // is swallowed and nothing happens.
                if (currentFragment != null) {
                    if (currentFragment instanceof NearbyMapFragment) {
                        ((NearbyMapFragment) currentFragment).toggleMapType();
                    } else if (currentFragment instanceof MapSearchFragment) {
                        ((MapSearchFragment) currentFragment).toggleMapType();
                    }
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar home button is handled here, and it toggles the drawer; every other
        // item goes to the superclass.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }

    public void onPostResume() {
        super.onPostResume();
        // Runs after the fragments have resumed, where fragment transactions can be committed
        // without state-loss errors.
        updateContent();
    }

    public void onResume() {
        super.onResume();
        // Reconnecting on each resume re-checks purchases every time the activity comes back, for
        // example after returning from the subscription screen.
        startBillingConnection();
    }
}
