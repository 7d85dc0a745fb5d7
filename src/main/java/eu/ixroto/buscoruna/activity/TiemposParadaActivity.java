/*
 * Shows live arrival data for one stop, passed in the "parada" extra. chooseLayout picks the plain
 * screen or one with an ad area, and it runs before setupToolbar and before a StopFragment holding
 * the same stop is placed into content_frame. The activity then logs a "stats_bus_stop" event with
 * the stop code and offers a menu item that saves the stop as a favorite. Any banner AdView
 * created while choosing the layout is paused, resumed and destroyed with the activity.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.fragment.StopFragment;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.support.ApiLevel;

public final class TiemposParadaActivity extends BaseActivity {

    /**
     * Set only for the two banner layouts; it stays null for the plain layout and the image-ad
     * layout, which is why every lifecycle method checks it.
     */
    private AdView adView;
    private BusDatabase preferences;
    private Stop stop;

    /**
     * Receives preferences.hasNoAds() as its flag. Ads are only considered above API 8. Below API
     * 14 the regular banner is always used. From API 14 on, the stop's publisher value chooses the
     * layout, so a publisher of 2 takes the last branch and gets main_tiemposparada_ads with a new
     * AdView.
     */
    private void chooseLayout(boolean ads) {
        if (ads && ApiLevel.isApiAbove8) {
            if (ApiLevel.isApi14OrHigher) {
                // The publisher is looked up by this stop's code with a null first argument; a
                // missing value is treated like 0 and gives the ad-free layout.
                Integer publisher = preferences.getPublisher(null, stop.getCode());
                if (publisher == null || publisher == 0) {
                    setContentView(R.layout.main_tiemposparada);
                } else {
                    // 1: image ad, 3: large banner, anything else: regular banner
                    if (publisher == 1) {
                        setContentView(R.layout.main_tiemposparada_adbypic);
                        // The image ad is loaded into a web view from the ads base URL and the
                        // stop's ad key, and no AdView is kept for it.
                        DialogHelper.loadAdWebView(this, preferences.getAdsBaseUrl(), preferences.getAdKey(null, stop.getCode()));
                    } else if (publisher == 3){
                        setContentView(R.layout.main_tiemposparada_ads_large);
                        adView = DialogHelper.createAdView(this);
                    } else {
                        setContentView(R.layout.main_tiemposparada_ads);
                        adView = DialogHelper.createAdView(this);
                    }
                }
            } else {
                setContentView(R.layout.main_tiemposparada_ads);
                adView = DialogHelper.createAdView(this);
            }
        } else {
            setContentView(R.layout.main_tiemposparada);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = BusDatabase.getInstance(this);

        // The "parada" extra is required. stop.toString() and stop.getCode() below are called
        // without a null check.
        stop = (Stop) getIntent().getSerializableExtra("parada");

        chooseLayout(preferences.hasNoAds());
        setupToolbar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().setTitle(stop.toString());

        // The fragment reads the stop from its arguments under the same "parada" key used for the
        // intent extra.
        Fragment fragment = new StopFragment();
        Bundle args = new Bundle();
        args.putSerializable("parada", stop);
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();

        Bundle bundle = new Bundle();
        bundle.putString("stop_id", String.valueOf(stop.getCode()));
        analytics.logEvent("stats_bus_stop", bundle);

    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns false for every item, so nothing is handled here; the favorite item is served by
        // its own click listener.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fav, menu);
        final MenuItem favItem = menu.findItem(R.id.icon_fav);
        // The icon is hidden when the stop is already a favorite, so it cannot be added twice from
        // this screen.
        favItem.setVisible(!preferences.isStopFavorite(stop));
        favItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only a true result from addFavorite shows the confirmation and hides the icon.
                // On false the icon stays and nothing is shown, but the click still counts as
                // handled.
                if (preferences.addFavorite(new Trip(stop))) {
                    Snackbar.make(findViewById(R.id.content_frame), R.string.add_fav_ok, Snackbar.LENGTH_LONG).show();
                    favItem.setVisible(false);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
