/*
 * Shows one leg of a route-search result at a time on a map, with next and previous buttons to
 * page through the legs. onCreate opens an AppRepository and reads the "rutas" RouteResult and an
 * optional "markerBasic" marker from the arguments. onActivityCreated attaches or reuses the child
 * SupportMapFragment, and onMapReady sets up the map and then calls updateMap and setupNavigation
 * in that order. currentIndex is the shared cursor: the paging listeners change it and then
 * refresh the text with showRouteDetails and the map with updateMap. markerStops links the origin
 * and destination marker ids to their Stops, and the info-window listener uses them to open
 * section times for the current leg's line.
 */
package eu.ixroto.buscoruna.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.ixroto.buscoruna.AppRepository;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.model.map.MapMarkerData;
import eu.ixroto.buscoruna.model.route.RouteLeg;
import eu.ixroto.buscoruna.model.route.RouteResult;
import eu.ixroto.buscoruna.support.MapMarkers;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultMapFragment extends Fragment implements OnMapReadyCallback {
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private AppRepository database;
    private List<RouteLeg> routes;
    private BitmapDescriptor startIcon, middleIcon, endIcon;
    private final Map<String, Stop> markerStops = new HashMap<>();
    /**
     * Index into routes of the leg on screen. It starts at 0, so routes must be non-empty, and the
     * buttons move it only when a neighbouring leg exists, which keeps it within 0 to
     * routes.size() - 1.
     */
    private Integer currentIndex = 0;
    /**
     * Rebuilt on every updateMap call and read later, when the deferred layout listener builds the
     * camera bounds.
     */
    private LatLngBounds.Builder boundsBuilder;
    /**
     * Optional extra marker from the arguments. When present, it is redrawn with endIcon on every
     * update and included in the camera bounds.
     */
    private MapMarkerData basicMarker;

    /**
     * Redraws the map for the leg at currentIndex. Markers and markerStops are both cleared first,
     * so ids from the previous leg cannot resolve to stops. Only the origin (startIcon) and
     * destination (middleIcon) markers are recorded in markerStops.
     */
    private void updateMap() {
        RouteLeg currentRoute = routes.get(currentIndex);
        map.clear();
        markerStops.clear();
        boundsBuilder = new LatLngBounds.Builder();
        // The extra marker is added without a markerStops entry, so tapping its info window opens
        // nothing.
        if (basicMarker != null) {
            MarkerOptions markerOptions = MapMarkers.toOptionsFromMapMarkerData(basicMarker, endIcon);
            map.addMarker(markerOptions);
            boundsBuilder.include(markerOptions.getPosition());
        }
        MarkerOptions originOptions = MapMarkers.toOptionsFromStopPoint(currentRoute.getOrigin(), this.startIcon);
        Marker originMarker = this.map.addMarker(originOptions);
        this.markerStops.put(originMarker.getId(), currentRoute.getOrigin().getStop());
        this.boundsBuilder.include(originOptions.getPosition());
        MarkerOptions destinationOptions = MapMarkers.toOptionsFromStopPoint(currentRoute.getDestination(), this.middleIcon);
        Marker destinationMarker = this.map.addMarker(destinationOptions);
        this.markerStops.put(destinationMarker.getId(), currentRoute.getDestination().getStop());
        this.boundsBuilder.include(destinationOptions.getPosition());

        final View header = this.getActivity().findViewById(R.id.map_header);
        final View footer = this.getActivity().findViewById(R.id.map_footer);
        final View mapView = this.mapFragment.getView();
        // The camera fit is deferred to a global layout pass because newLatLngBounds needs the map
        // view's measured size and the header and footer heights. Each updateMap call registers
        // one listener.
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    // Built when the layout pass runs, from whatever boundsBuilder holds then. It
                    // always holds at least the origin and destination, so build() has points to
                    // cover.
                    LatLngBounds bounds = SearchResultMapFragment.this.boundsBuilder.build();

                    // removeGlobalOnLayoutListener is the older name used before Jelly Bean, and
                    // the @SuppressLint covers the newer call. Removing the listener makes the fit
                    // run once per registration instead of on every later layout.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // Keep the markers clear of the header and footer overlays
                    SearchResultMapFragment.this.map.setPadding(0, header.getHeight(), 0, footer.getHeight());
                    // The 100 px margin keeps markers away from the edge of the padded map area.
                    SearchResultMapFragment.this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                }
            });
        }
    }

    /**
     * Fills the origin name, destination name, line image and duration text for the leg at
     * currentIndex. The views are passed in so the paging listeners can reuse the ones
     * setupNavigation found.
     */
    private void showRouteDetails(TextView origin, TextView destination, ImageView imageLinea, TextView duracion) {
        RouteLeg currentRouteLeg = this.routes.get(this.currentIndex);

        origin.setText(currentRouteLeg.getOrigin().getStop().getName());
        destination.setText(currentRouteLeg.getDestination().getStop().getName());
        imageLinea.setImageResource(DialogHelper.getLineDrawableId(currentRouteLeg.getLine(), getActivity()));
        // Math.rint rounds to the nearest integer, with ties going to the even one: 7.6 gives 8,
        // 2.5 gives 2 and 3.5 gives 4. The two values fill the placeholders of R.string.duracion.
        int timeBefore = Double.valueOf(Math.rint(currentRouteLeg.getTimeBefore())).intValue();
        int timeAfter = Double.valueOf(Math.rint(currentRouteLeg.getTimeAfter())).intValue();
        duracion.setText(this.getActivity().getResources().getString(R.string.duracion, timeBefore, timeAfter));
    }

    /**
     * Finds the paging and detail views in the activity once, and the click listeners capture
     * them. The page label is 1-based: index 0 of 3 legs reads "1 / 3".
     */
    private void setupNavigation() {
        final TextView pageText = getActivity().findViewById(R.id.text_pagina);
        pageText.setText((currentIndex + 1) + " / " + routes.size());
        final TextView origin = getActivity().findViewById(R.id.origen);
        final TextView destination = getActivity().findViewById(R.id.destino);
        final ImageView imageLinea = getActivity().findViewById(R.id.iv_linea);
        final TextView duracion = getActivity().findViewById(R.id.duracion);
        showRouteDetails(origin, destination, imageLinea, duracion);

        final ImageView nextButton = getActivity().findViewById(R.id.button_siguiente);
        final ImageView previousButton = getActivity().findViewById(R.id.button_anterior);
        // With a single leg, next starts disabled. Previous is always set disabled below, since
        // currentIndex starts at 0.
        if (routes.size() == 1)
            nextButton.setImageResource(R.drawable.navigation_next_item_disabled);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with 3 legs: at index 1 a click moves to 2, and since 2 + 1 == 3 next
                // turns disabled and previous enabled. At the last leg a click only reapplies the
                // disabled icon.
                if (currentIndex + 1 < routes.size()) {
                    currentIndex++;
                    pageText.setText((currentIndex + 1) + " / " + routes.size());
                    if (currentIndex + 1 != routes.size())
                        nextButton.setImageResource(R.drawable.navigation_next_item);
                    else
                        nextButton.setImageResource(R.drawable.navigation_next_item_disabled);
                    previousButton.setImageResource(R.drawable.navigation_previous_item);
                    showRouteDetails(origin, destination, imageLinea, duracion);
                    updateMap();
                } else {
                    nextButton.setImageResource(R.drawable.navigation_next_item_disabled);
                }
            }
        });
        previousButton.setImageResource(R.drawable.navigation_previous_item_disabled);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors next: from index 1 a click moves to 0 and disables previous. Next is
                // always re-enabled here because a later leg now exists.
                if (currentIndex > 0) {
                    currentIndex--;
                    pageText.setText((currentIndex + 1) + " / " + routes.size());
                    if (currentIndex != 0)
                        previousButton.setImageResource(R.drawable.navigation_previous_item);
                    else
                        previousButton.setImageResource(R.drawable.navigation_previous_item_disabled);
                    nextButton.setImageResource(R.drawable.navigation_next_item);
                    showRouteDetails(origin, destination, imageLinea, duracion);
                    updateMap();
                } else {
                    previousButton.setImageResource(R.drawable.navigation_previous_item_disabled);
                }
            }
        });
    }

    /**
     * Does nothing before onMapReady sets map. Any type other than normal switches back to normal.
     */
    public void toggleMapType() {
        if (map != null) {
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager manager = this.getChildFragmentManager();
        // Reuses a map fragment already held by the child manager, for example after recreation,
        // instead of adding a second one.
        this.mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.map_search_result);
        if (this.mapFragment == null) {
            this.mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.map_search_result, this.mapFragment);
            ft.commit();
        }
        this.mapFragment.getMapAsync(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initiate database
        this.database = new AppRepository(getActivity());
        // The repository is opened here, before the info-window listener uses it for
        // getFirstSegment.
        this.database.open();

        // The arguments must carry a RouteResult under "rutas". Its legs drive both paging and
        // drawing.
        RouteResult routeResult = (RouteResult) this.getArguments().getSerializable("rutas");
        this.routes = routeResult.getRoutes();
        this.basicMarker = (MapMarkerData) this.getArguments().getSerializable("markerBasic");
        // The three icons are built once and reused on every redraw.
        this.startIcon = BitmapDescriptorFactory.fromResource(R.drawable.parada_ida);
        this.middleIcon = BitmapDescriptorFactory.fromResource(R.drawable.parada_vuelta);
        this.endIcon = BitmapDescriptorFactory.fromResource(R.drawable.parada_fin);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setTrafficEnabled(false);
        map.setIndoorEnabled(false);
        map.setBuildingsEnabled(false);

        // Only the my-location layer needs the permission; markers, camera fit and paging are set
        // up either way.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // ActivityCompat.requestPermissions on the activity sends the result to the activity's
            // callback, not this fragment's. Markers, camera and paging are set up whatever the
            // answer.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            map.setMyLocationEnabled(true);
        }
        // Sets a starting view at the default centre. The layout listener that updateMap registers
        // then replaces it with the fit to the leg's bounds.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapMarkers.defaultCenter, 16));
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Stop stop = SearchResultMapFragment.this.markerStops.get(marker.getId());
                // Only origin and destination markers have entries, so the extra marker gives null
                // and is ignored. The trip is looked up by stop and by the current leg's line
                // number, so the times opened match the leg on screen.
                if (stop != null) {
                    RouteLeg currentRoute = routes.get(currentIndex);
                    Trip trip = database.getFirstSegment(stop, currentRoute.getLine().getNumber());
                    Navigator.openSectionTimes(getActivity(), trip);
                }
            }
        });
        // updateMap needs map, which was set above. setupNavigation then shows the first leg's
        // details and wires the buttons.
        updateMap();
        setupNavigation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_map_busqueda_result_v2, container, false);
    }
}
