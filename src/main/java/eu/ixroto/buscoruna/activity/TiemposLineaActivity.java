package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.o;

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

public class TiemposLineaActivity extends BaseActivity {
    private AdView adView;
    private BusDatabase prefs;
    private Trip segment;
    private LineSpinnerAdapter adapter;

    private void showTimesFragment() {
        Fragment fragment = new TripFragment();
        Bundle args = new Bundle();
        args.putSerializable("tramo", segment);
        fragment.l1(args);
        o transaction = q().a();
        transaction.l(R.id.content_frame, fragment);
        transaction.g();

    }

    private void setupStopSpinner() {
        androidx.appcompat.app.a_2 actionBar = z();
        actionBar.s(false);
        List<Trip> allSegmentsList = prefs.getSegmentsByStop(segment.getStop());

        // Extra entry without line: selecting it opens the stop
        if (allSegmentsList.size() > 1) {
            allSegmentsList.add(new Trip(allSegmentsList.get(0).getStop()));
        }


        Spinner spinner = (Spinner) findViewById(R.id.spinner_nav);
        spinner.setPromptId(R.string.lineaSelect);
        adapter = new LineSpinnerAdapter(this, allSegmentsList);
        spinner.setAdapter(adapter);
        //Selecting the actual route - segment
        for (int i = 0; i < adapter.getCount(); i++) {
            Trip tempTramo = (Trip) adapter.getItem(i);
            if (tempTramo.getLine().getId() == segment.getLine().getId()) {
                spinner.setSelection(i);
                break;
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                Trip tempSegment = (Trip) adapter.getItem(position);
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
        boolean useNewLayout = ApiLevel.isApiAbove8 && hasNoAds;

        if (useNewLayout) {
            if (ApiLevel.isApi14OrHigher) {
                // Para los emisores con imagen utilizo el layout sin API AD solo para la imagen
                Integer emisor = prefs.getPublisher(segment.getLine().getId(), segment.getStop().getId());
                if (emisor != null && emisor != 0) {
                    if (emisor == 1) {
                        setContentView(R.layout.main_tiemposlinea_adbypic);
                        DialogHelper.showPictureAd(this, prefs.getAdsBaseUrl(), prefs.getAdKey(segment.getLine().getId(), segment.getStop().getId()));
                    } else if (emisor == 3) {
                        // Banner large
                        setContentView(R.layout.main_tiemposlinea_ads_large);
                        adView = DialogHelper.loadAdView(this);
                    } else {
                        setContentView(R.layout.main_tiemposlinea_ads);
                        adView = DialogHelper.loadAdView(this);
                    }
                } else {
                    setContentView(R.layout.main_tiemposlinea);
                }
            } else {
                setContentView(R.layout.main_tiemposlinea_ads);
                adView = DialogHelper.loadAdView(this);
            }
        } else {
            setContentView(R.layout.main_tiemposlinea);
        }

    }

    public List<TextView> getTimeViews() {
        return adapter != null && adapter.subTextViews != null ? adapter.subTextViews : new ArrayList<TextView>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = BusDatabase.getInstance(this);
        segment = (Trip) getIntent().getSerializableExtra("tramo");

        applyAdLayout(prefs.hasNoAds());

        setupToolbar();

        setupStopSpinner();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ANALYTICS EVENTS
        Bundle bundle = new Bundle();
        bundle.putString("line_code", segment.getLine().getCode());
        analytics.a("stats_line", bundle);
        bundle = new Bundle();
        bundle.putString("stop_id", segment.getStop().getCode());
        analytics.a("stats_bus_stop", bundle);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fav, menu);
        final MenuItem favItem = menu.findItem(R.id.icon_fav);
        favItem.setVisible(!prefs.isSegmentFavorite(segment));
        favItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (prefs.addFavorite(segment)) {
                    Snackbar.W(findViewById(R.id.content_frame), R.string.add_fav_ok, 0).M();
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
            adView.a();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onPause() {
        if (adView != null) {
            adView.c();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        if (adView != null) {
            adView.d();
        }
        super.onResume();
    }
}
