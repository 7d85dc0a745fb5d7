/*
 * Shows route search results on a map. `onCreate` reads a `RouteResult` from the "rutas" extra and
 * a `MapMarkerData` from the "markerBasic" extra. It passes both under the same keys as arguments
 * to a new `SearchResultMapFragment` placed in the content frame. The map-type menu item then
 * toggles that fragment's map type.
 */
package eu.ixroto.buscoruna.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.fragment.SearchResultMapFragment;
import eu.ixroto.buscoruna.model.map.MapMarkerData;
import eu.ixroto.buscoruna.model.route.RouteResult;

public class MapaV2BusquedaResultadoActivity extends BaseActivity {

    /**
     * Kept so the menu handler can reach the fragment; it is null until `onCreate` creates it.
     */
    private SearchResultMapFragment mapFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_default);
        setupToolbar();

        RouteResult routeResult = (RouteResult) getIntent().getSerializableExtra("rutas");
        MapMarkerData basicStopMarkerData = (MapMarkerData) getIntent().getSerializableExtra("markerBasic");

        // Create the search result map fragment
        mapFragment = new SearchResultMapFragment();

        // Pass data to the fragment
        Bundle args = new Bundle();
        args.putSerializable("rutas", routeResult);
        args.putSerializable("markerBasic", basicStopMarkerData);
        // Arguments must be set before the fragment is committed, because the transaction attaches
        // it right after.
        mapFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, mapFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);

        final MenuItem mapTypeItem = menu.findItem(R.id.map_type_selector);
        mapTypeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Guards clicks that arrive before `onCreate` has created the fragment; the click
                // is always reported as handled.
                if (mapFragment != null) {
                    mapFragment.toggleMapType();
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }
}
