/*
 * Shows one bus line's stops on a Google map. onCreate reads the Line from the "linea" extra,
 * opens BusDatabase and asks the map fragment for its map. onMapReady then styles the map, draws
 * the stops of both directions and handles the location permission. drawStops fills markerStops
 * and boundsBuilder, which configureMap uses to fit the camera after layout and to turn an
 * info-window click into the stop's first trip, opened through Navigator. The map field is set
 * only at the end of onMapReady, so the menu toggle and the permission result do nothing before
 * that.
 */
package eu.ixroto.buscoruna.activity;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.base.BaseActivity;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.model.map.StopMarker;
import eu.ixroto.buscoruna.support.MapMarkers;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapaV2LineaActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Keyed by marker.getId() when markers are added; the click callback looks stops up with the same
     * call, so both sides must use the same key.
     */
    private final Map<String, Stop> markerStops = new HashMap<>();
    /**
     * Stays null until onMapReady finishes, so toggleMapType and onRequestPermissionsResult check
     * it before use.
     */
    private GoogleMap map = null;
    /**
     * Rebuilt on each drawStops call and read later by the layout listener in configureMap, so it
     * covers every stop drawn in both directions.
     */
    private LatLngBounds.Builder boundsBuilder;
    private Line line;
    private BusDatabase repository;
    /**
     * Each icon is created on the first drawStops call and reused after that.
     */
    private BitmapDescriptor stopIconIda, stopIconVuelta;


    /**
     * Adds one marker for each stop of direction 0 with stopIconIda and each stop of direction 1
     * with stopIconVuelta. It records every marker's stop under its id and widens the bounds with
     * the stop's position. A stop in both lists gets two markers, each with its own id.
     */
    private void drawStops(final GoogleMap googleMap) {
        if (this.stopIconIda == null) {
            this.stopIconIda = BitmapDescriptorFactory.fromResource(R.drawable.parada_ida);
        }
        if (this.stopIconVuelta == null) {
            this.stopIconVuelta = BitmapDescriptorFactory.fromResource(R.drawable.parada_vuelta);
        }
        this.boundsBuilder = new LatLngBounds.Builder();
        List<StopMarker> stops0 = this.repository.getLineStopMarkers(this.line, 0);
        List<StopMarker> stops1 = this.repository.getLineStopMarkers(this.line, 1);
        for (StopMarker stopMarker : stops0) {
            Marker marker = googleMap.addMarker(MapMarkers.toOptionsFromStopMarker(stopMarker, this.stopIconIda));
            this.markerStops.put(marker.getId(), stopMarker.getStop());
            this.boundsBuilder.include(stopMarker.getPosition());
        }
        for (StopMarker stopMarker : stops1) {
            Marker marker = googleMap.addMarker(MapMarkers.toOptionsFromStopMarker(stopMarker, this.stopIconVuelta));
            this.markerStops.put(marker.getId(), stopMarker.getStop());
            this.boundsBuilder.include(stopMarker.getPosition());
        }
    }

    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(MapaV2LineaActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 99 is the request code that onRequestPermissionsResult matches; nothing is requested
            // when the permission is already held.
            ActivityCompat.requestPermissions(MapaV2LineaActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 99);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 99 matches requestLocationPermission; the map is set by then.
        if (requestCode == 99 && this.map != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(true);
        }
    }

    private void showLineInfo() {
        ImageView iconView = findViewById(R.id.line_image);
        TextView nameView = findViewById(R.id.line_description);

        // DialogHelper picks the icon resource for this line.
        iconView.setImageResource(DialogHelper.getLineDrawableId(this.line, this));
        nameView.setText(this.line.getLongName());
    }

    /**
     * NewApi is suppressed because removeOnGlobalLayoutListener exists only from Jelly Bean; the
     * SDK check below uses removeGlobalOnLayoutListener on older versions.
     */
    @SuppressLint("NewApi")
    private void configureMap(final GoogleMap googleMap) {
        // This must run before the layout listener fires, since the listener builds its bounds
        // from what drawStops filled.
        drawStops(googleMap);

        final View headerView = findViewById(R.id.map_header);
        final View mapContainer = getSupportFragmentManager().findFragmentById(R.id.map_location).getView();

        // Fit the camera to all stops once the map view has been laid out
        if (mapContainer.getViewTreeObserver().isAlive()) {
            // newLatLngBounds with padding needs the map view to have a size, so the camera move
            // waits for a layout pass.
            mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LatLngBounds bounds = MapaV2LineaActivity.this.boundsBuilder.build();
                    // The listener removes itself, so the fit runs only once and later layouts do
                    // not move the camera back.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Top padding equal to the header height keeps the fitted area below the
                    // header view; 100 is the extra padding in pixels around the bounds.
                    googleMap.setPadding(0, headerView.getHeight(), 0, 0);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                }
            });
        }

        googleMap.setOnInfoWindowClickListener(
                new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The id matches the key stored in drawStops; the line number picks this
                        // line's trip from that stop.
                        Stop stop = markerStops.get(marker.getId());
                        Trip trip = MapaV2LineaActivity.this.repository.getFirstSegment(stop, MapaV2LineaActivity.this.line.getNumber());
                        Navigator.openSectionTimes(MapaV2LineaActivity.this, trip);
                    }
                });
    }

    /**
     * Switches normal to satellite; any type other than normal goes back to normal.
     */
    public void toggleMapType() {
        if (this.map != null) {
            if (this.map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setTrafficEnabled(false);
        googleMap.setIndoorEnabled(false);
        googleMap.setBuildingsEnabled(false);

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        configureMap(googleMap);

        // From Android M location needs a runtime grant, so the layer is enabled here only if
        // already granted. Otherwise onRequestPermissionsResult enables it after a grant. Older
        // versions grant it at install, so the layer is enabled directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            } else {
                requestLocationPermission();
            }
        } else {
            googleMap.setMyLocationEnabled(true);
        }
        // Assigned last, so toggleMapType does nothing until the map is fully configured.
        this.map = googleMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before getMapAsync because onMapReady reads both repository and line.
        this.repository = BusDatabase.getInstance(this);

        setContentView(R.layout.main_map_v2_linea);
        setupToolbar();

        this.line = (Line) getIntent().getSerializableExtra("linea");

        SupportMapFragment mapF = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location);
        mapF.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);

        // Returning true marks the click as handled.
        menu.findItem(R.id.map_type_selector).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toggleMapType();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fills the header from line, which onCreate set, on every resume.
        showLineInfo();
    }
}
