/*
 * Shows a Google map around the device and marks the bus stops near the first location fix.
 * Tapping a marker's info window opens that stop's timetable. onCreate gets the shared database,
 * and onActivityCreated gets the LocationManager and attaches or reuses a child SupportMapFragment
 * whose async callback lands in onMapReady. onMapReady places the camera and starts network and
 * GPS updates when fine location is granted; if it is not, it asks for the permission and
 * onRequestPermissionsResult finishes the setup. The location listener records each marker's id in
 * markerStops, which the info-window listener reads back to find the Stop. onPause stops updates
 * and onResume restarts them once the map exists.
 */
package eu.ixroto.buscoruna.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;
import eu.ixroto.buscoruna.model.map.StopMarker;
import eu.ixroto.buscoruna.support.MapMarkers;
import eu.ixroto.buscoruna.support.Navigator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyMapFragment extends Fragment implements OnMapReadyCallback {
    private GoogleMap map;
    private LocationManager locationManager;
    private BitmapDescriptor stopIcon;
    private BusDatabase database;
    /**
     * Stays true until the listener has moved the camera and placed the stop markers. Nothing sets
     * it back to true, so later fixes, including those after a pause and resume, only log the
     * position.
     */
    private boolean isFirstFix = true;
    /**
     * Maps a GoogleMap marker id to the Stop it shows. The location listener fills it and the
     * info-window listener reads it.
     */
    private final Map<String, Stop> markerStops = new HashMap<>();

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.setTrafficEnabled(false);
        this.map.setIndoorEnabled(false);
        this.map.setBuildingsEnabled(true);

        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(true);

        // Places the camera before any update is requested, so the map shows the last network fix
        // or the default centre until the first live fix animates it.
        moveToLastKnownLocation();

        // From API 23 (M) fine location is a runtime permission, so updates and the my-location
        // layer start only when it is already granted. Below M it was granted at install time, so
        // the else branch starts them directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (this.locationManager != null) {
                    // Network updates use a minimum time of 0 ms and a minimum distance of 0 m.
                    // GPS updates use a 5000 ms minimum interval and 0 m. Both feed the same
                    // listener, and whichever fix arrives first places the markers.
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener);
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this.locationListener);
                }
                this.map.setMyLocationEnabled(true);
            } else {
                this.requestLocationPermission();
            }
        } else {
            // For older devices
            if (this.locationManager != null) {
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener);
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this.locationListener);
            }
            this.map.setMyLocationEnabled(true);
        }
        this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Markers are only added by the location listener, which stores each one's id
                // here, so the lookup finds the Stop behind the tapped marker.
                Stop stop = NearbyMapFragment.this.markerStops.get(marker.getId());
                List<Trip> trips = database.getSegmentsForStop(stop);
                // With more than one trip through the stop, opens the stop's time list so the user
                // can pick one. Otherwise it goes straight to the section times of the first trip.
                if (trips.size() > 1) {
                    Navigator.openStopTimes(getActivity(), stop);
                } else {
                    Navigator.openSectionTimes(getActivity(), trips.get(0));
                }
            }
        });
    }

    // Define a listener that responds to location updates
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Location callbacks can arrive after the fragment is detached, and getResources would
            // then throw IllegalStateException, so the whole fix is ignored in that case.
            if (NearbyMapFragment.this.isAdded()) {
                Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                // Nearby stops are only loaded on the first location fix
                if (isFirstFix) {
                    // Animates rather than jumps, at zoom 16, the same level
                    // moveToLastKnownLocation uses.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                    // Asks the database for the stops around this fix, passing 10 and the
                    // lineasMapa string as given. Each returned StopMarker becomes one map marker
                    // below.
                    List<StopMarker> paradasCercanas = database.getNearbyStops(latLng.latitude, latLng.longitude, 10, NearbyMapFragment.this.getResources().getString(R.string.lineasMapa));
                    // The icon is built once and the same descriptor is reused for every stop
                    // marker.
                    if (stopIcon == null)
                        stopIcon = BitmapDescriptorFactory.fromResource(R.drawable.parada_ida);
                    for (StopMarker stop : paradasCercanas) {
                        Marker marker = map.addMarker(
                                MapMarkers.toOptionsFromStopMarker(stop, stopIcon));
                        markerStops.put(marker.getId(), stop.getStop());
                    }
                    // From here on, fixes no longer add markers, so the stops shown stay the ones
                    // near the first position even as the user moves.
                    isFirstFix = false;
                }
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Calls the fragment's own requestPermissions, so the answer reaches this fragment's
     * onRequestPermissionsResult with request code 1. If the permission is already held, it does
     * nothing.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Reads only the network provider's cached fix. With no permission (API 23 and up), no
     * LocationManager, or no cached fix, location stays null and the camera falls back to
     * MapMarkers.defaultCenter. Either way it moves instantly at zoom 16.
     */
    private void moveToLastKnownLocation() {
        Location location = null;
        // Retrieve location
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (this.locationManager != null) {
                    location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } else {
            // For older devices
            if (this.locationManager != null) {
                location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        if (location == null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapMarkers.defaultCenter, 16));
        } else {
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
        }
    }

    /**
     * Does nothing before onMapReady has set map. Any type other than normal, including satellite,
     * switches back to normal.
     */
    public void toggleMapType() {
        if (map != null) {
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetched before getMapAsync is called, so it is already set when the async onMapReady
        // runs and starts updates.
        this.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        FragmentManager manager = this.getChildFragmentManager();
        // Reuses a map fragment already held by the child manager, for example one restored after
        // recreation, so a second map is not added to the R.id.map_location container.
        SupportMapFragment mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.map_location);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.map_location, mapFragment);
            ft.commit();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the shared BusDatabase instance for stop queries and trip lookups in both
        // listeners.
        this.database = BusDatabase.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_map_v2, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove the listener you previously added; onResume adds it again
        if (this.locationManager != null)
            this.locationManager.removeUpdates(this.locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Continues only for request code 1, the code requestLocationPermission uses, with the
        // first result granted. On denial the map keeps its initial camera, with no updates and no
        // my-location layer.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
                }
                // The permission is only requested from onMapReady, by which time map is already
                // set.
                map.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onResume() {
        // Registers this fragment with MainActivity as the current one and shows the map-type
        // item, which drives toggleMapType.
        super.onResume();
        ((MainActivity) getActivity()).setCurrentFragment(this);
        ((MainActivity) getActivity()).setMapTypeItemVisible(true);
        // The updates removed in onPause start again once the map is ready and the permission is
        // held.
        if (this.map != null && this.locationManager != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener);
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this.locationListener);
        }
    }
}
