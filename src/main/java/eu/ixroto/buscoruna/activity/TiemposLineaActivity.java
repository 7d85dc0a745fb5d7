/*
 * Shows the arrival times of one line at one stop, from the Trip passed in the "tramo" extra.
 * onCreate picks a layout from the ad settings, sets up the toolbar and fills the action-bar
 * spinner with every trip for the stop. The spinner selection sets segment and replaces
 * content_frame with a TripFragment that gets that trip. The screen is also kept on, analytics
 * events are logged, a menu item adds the trip to favourites, and any banner follows the
 * activity's pause, resume and destroy.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.adapter.LineSpinnerAdapter;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.fragment.TripFragment;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.support.ApiLevel;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.ArrayList;
import java.util.List;

/**
 * segment, set first from the intent and then by the spinner, is the shared state read by the
 * fragment, the ad layout, analytics and the favourite menu.
 */
public class TiemposLineaActivity extends BaseActivity {
    private AdView adView;
    private BusDatabase prefs;
    /**
     * Must be non-null with a line and a stop; onCreate and applyAdLayout dereference both without
     * checks.
     */
    private Trip segment;
    private LineSpinnerAdapter adapter;

    /**
     * Passes the current segment to a new TripFragment under "tramo" and swaps it into
     * content_frame, replacing the previous trip's fragment.
     */
    private void showTimesFragment() {
        Fragment fragment = new TripFragment();
        Bundle args = new Bundle();
        args.putSerializable("tramo", segment);
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        // commitAllowingStateLoss lets the swap go through even if the activity's state has
        // already been saved, instead of throwing.
        transaction.commitAllowingStateLoss();

    }

    private void setupStopSpinner() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // Every trip serving the same stop, one per line, becomes one spinner entry.
        List<Trip> allSegmentsList = prefs.getSegmentsForStop(segment.getStop());

        // Extra entry without line: selecting it opens the stop
        if (allSegmentsList.size() > 1) {
            // The extra Trip has only a stop and no line; it is added only when the stop has two
            // or more lines.
            allSegmentsList.add(new Trip(allSegmentsList.get(0).getStop()));
        }


        Spinner spinner = (Spinner) findViewById(R.id.spinner_nav);
        spinner.setPromptId(R.string.lineaSelect);
        adapter = new LineSpinnerAdapter(this, allSegmentsList);
        spinner.setAdapter(adapter);
        //Selecting the actual route - segment
        for (int i = 0; i < adapter.getCount(); i++) {
            Trip tempTramo = (Trip) adapter.getItem(i);
            if (tempTramo.getLine().getNumber() == segment.getLine().getNumber()) {
                // Selects the incoming trip's line; the fragment is first shown through the
                // listener below, since Spinner reports its initial selection after layout and
                // nothing in onCreate calls showTimesFragment.
                spinner.setSelection(i);
                break;
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                Trip tempSegment = (Trip) adapter.getItem(position);
                // The line-less entry opens the stop's full times screen instead of replacing the
                // fragment.
                if (tempSegment.getLine() == null) {
                    Navigator.openStopTimes(TiemposLineaActivity.this, tempSegment.getStop());
                } else {
                    segment = tempSegment;
                    showTimesFragment();
                }
            }

            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void applyAdLayout(boolean hasNoAds) {
        // The ad layouts are considered only when both the API flag and hasNoAds() are true;
        // otherwise the plain layout is used.
        boolean useNewLayout = ApiLevel.isApiAbove8 && hasNoAds;

        if (useNewLayout) {
            if (ApiLevel.isApi14OrHigher) {
                // Para los emisores con imagen utilizo el layout sin API AD solo para la imagen
                Integer emisor = prefs.getPublisher(segment.getLine().getNumber(), segment.getStop().getCode());
                // A publisher of null or 0 gets the plain layout; 1 gets the picture layout filled
                // from a web view, 3 gets the large banner, and any other value the standard
                // banner.
                if (emisor != null && emisor != 0) {
                    if (emisor == 1) {
                        setContentView(R.layout.main_tiemposlinea_adbypic);
                        DialogHelper.loadAdWebView(this, prefs.getAdsBaseUrl(), prefs.getAdKey(segment.getLine().getNumber(), segment.getStop().getCode()));
                    } else if (emisor == 3) {
                        // Banner large
                        setContentView(R.layout.main_tiemposlinea_ads_large);
                        adView = DialogHelper.createAdView(this);
                    } else {
                        setContentView(R.layout.main_tiemposlinea_ads);
                        adView = DialogHelper.createAdView(this);
                    }
                } else {
                    setContentView(R.layout.main_tiemposlinea);
                }
            } else {
                setContentView(R.layout.main_tiemposlinea_ads);
                adView = DialogHelper.createAdView(this);
            }
        } else {
            setContentView(R.layout.main_tiemposlinea);
        }

    }

    /**
     * Never returns null: it gives the adapter's subTextViews when both exist, or else a new empty
     * list.
     */
    public List<TextView> getTimeViews() {
        return adapter != null && adapter.subTextViews != null ? adapter.subTextViews : new ArrayList<TextView>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = BusDatabase.getInstance(this);
        segment = (Trip) getIntent().getSerializableExtra("tramo");

        // The layout is set here, before setupToolbar and setupStopSpinner look up their views in
        // it.
        applyAdLayout(prefs.hasNoAds());

        setupToolbar();

        setupStopSpinner();

        // Keeps the display on while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ANALYTICS EVENTS
        Bundle bundle = new Bundle();
        bundle.putString("line_code", segment.getLine().getShortName());
        analytics.logEvent("stats_line", bundle);
        bundle = new Bundle();
        bundle.putString("stop_id", String.valueOf(segment.getStop().getCode()));
        analytics.logEvent("stats_bus_stop", bundle);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fav, menu);
        final MenuItem favItem = menu.findItem(R.id.icon_fav);
        // The add icon appears only when the trip is not already a favourite, and is hidden after
        // addFavorite succeeds; on failure nothing changes.
        favItem.setVisible(!prefs.isSegmentFavorite(segment));
        favItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (prefs.addFavorite(segment)) {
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
        // adView is set only for the banner layouts, so the picture and plain layouts skip this
        // and the pause/resume calls.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The toolbar's up arrow closes this screen and returns to the previous one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onPause() {
        // The banner is paused before the activity pauses and resumed before it resumes.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }
}
