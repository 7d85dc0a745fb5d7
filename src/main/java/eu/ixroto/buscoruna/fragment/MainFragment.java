/*
 * Builds the launcher screen: a favourites section, a nearby-stops section fed by location
 * updates, and navigation cards that open other fragments. onCreate reads the settings and loads
 * favourites with their line icons. When nearby stops are on and permission is held, it also
 * obtains the LocationManager. onCreateView picks the layout from how many sections are shown,
 * fills both lists and binds the cards. onResume registers the location listener and onPause
 * removes it; each fix received while added replaces the nearby rows with the closest stops from
 * the database.
 */
package eu.ixroto.buscoruna.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.adapter.DividerItemDecoration;
import eu.ixroto.buscoruna.adapter.FavouritesAdapter;
import eu.ixroto.buscoruna.model.ListOptions;
import eu.ixroto.buscoruna.model.TripDetails;
import eu.ixroto.buscoruna.model.map.StopMarker;

import java.util.ArrayList;
import java.util.List;

public final class MainFragment extends Fragment {

    private BusDatabase db;
    /**
     * Every favourite from the database, each given its line icons in onCreate. The launcher shows
     * at most getFavoritesCount of them, and an empty list hides the section.
     */
    private List<TripDetails> favorites;

    private FavouritesAdapter nearbyAdapter;
    /**
     * Shared with nearbyAdapter: the location listener clears and refills this same list and then
     * notifies the adapter, so the field must keep referring to the list the adapter was built
     * with. It is created only in onCreateView when nearby stops are shown.
     */
    private List<TripDetails> nearby;
    /**
     * Null until startLocationTracking obtains it; onResume and onPause test for null before using
     * it.
     */
    private LocationManager locationManager;
    /**
     * Taken from MainActivity's saved state when present, else loaded from the database; every
     * section and card decision reads it.
     */
    private ListOptions settings;

    // listener for Location Manager
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location ubica) {

            // Fixes that arrive while the fragment is not added are dropped, so neither the
            // database nor the adapter is touched then.
            if (isAdded()) {
                Log.i("MainFragment", "Location: " + ubica.getLatitude() + " " + ubica.getLongitude());

                LatLng currentPosition = new LatLng(ubica.getLatitude(), ubica.getLongitude());

                // The result is capped at the nearby count, the same count as the placeholder rows
                // created in onCreateView.
                List<StopMarker> stops = db.getNearbyStops(currentPosition.latitude, currentPosition.longitude, settings.getNearbyCount(), "");

                // Removes the placeholder rows or the previous results; if fewer stops come back
                // than before, the list shrinks.
                nearby.clear();

                List<String> linesInStop;
                for (StopMarker stop : stops) {
                    TripDetails t = new TripDetails(stop.getStop());

                    // One database lookup per stop for the icons of the lines serving it.
                    linesInStop = db.getLineIcons(t);

                    t.setLineIcons(linesInStop);
                    nearby.add(t);
                }

                // A full notify, since the row count may have changed.
                nearbyAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Once the permission was requested, the nearby section is switched off in config instead of
     * asking again. Otherwise the request is recorded and the permission is asked for with request
     * code 1.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Informar si no hay permisos y pedirlos
            if (settings.isPermissionsRequested()) {
                // Only the stored config changes here; the settings object this screen reads is
                // not touched, so the current layout stays as it is.
                db.setConfig("LAUNCHER_HAS_NEAR", "NO");
            } else {
                db.setConfig("REQUESTED_NETWORK_PERMISSIONS", "true");
                // Called on the fragment, so the answer arrives in this fragment's
                // onRequestPermissionsResult with the same code 1.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    /**
     * Card 1 always opens the lines list. The other cards skip whatever the launcher already
     * shows: with favourites shown there is no stops card, and with nearby shown there is no map
     * card. With both shown only a search card is left, so the second row is hidden; with neither,
     * cards 2 to 4 open stops, map and search.
     */
    private void setupLauncherCards(View rootView) {

        bindCard(rootView, R.id.lb_1_card_view, new LinesFragment(), R.id.lb_1_image, R.drawable.ic_lines_black_48dp, R.id.lb_1_text, R.string.tabLineas);

        if (hasFavoritesEnabled() && hasNearbyEnabled()) {
            bindCard(rootView, R.id.lb_2_card_view, new MapSearchFragment(), R.id.lb_2_image, R.drawable.ic_search_black_48dp, R.id.lb_2_text, R.string.tabRutas);

            rootView.findViewById(R.id.lb_row_2).setVisibility(View.GONE);

        } else if (!hasFavoritesEnabled() && !hasNearbyEnabled()) {
            bindCard(rootView, R.id.lb_2_card_view, new StopsFragment(), R.id.lb_2_image, R.drawable.ic_fav_black_48dp, R.id.lb_2_text, R.string.tabParadas);
            bindCard(rootView, R.id.lb_3_card_view, new NearbyMapFragment(), R.id.lb_3_image, R.drawable.ic_near_black_48dp, R.id.lb_3_text, R.string.tabMapa);
            bindCard(rootView, R.id.lb_4_card_view, new MapSearchFragment(), R.id.lb_4_image, R.drawable.ic_search_black_48dp, R.id.lb_4_text, R.string.tabRutas);

        } else if (hasFavoritesEnabled() && !hasNearbyEnabled()) {
            bindCard(rootView, R.id.lb_2_card_view, new NearbyMapFragment(), R.id.lb_2_image, R.drawable.ic_near_black_48dp, R.id.lb_2_text, R.string.tabMapa);
            bindCard(rootView, R.id.lb_3_card_view, new MapSearchFragment(), R.id.lb_3_image, R.drawable.ic_search_black_48dp, R.id.lb_3_text, R.string.tabRutas);

        } else if (!hasFavoritesEnabled() && hasNearbyEnabled()) {
            bindCard(rootView, R.id.lb_2_card_view, new StopsFragment(), R.id.lb_2_image, R.drawable.ic_fav_black_48dp, R.id.lb_2_text, R.string.tabParadas);
            bindCard(rootView, R.id.lb_3_card_view, new MapSearchFragment(), R.id.lb_3_image, R.drawable.ic_search_black_48dp, R.id.lb_3_text, R.string.tabRutas);

        }
    }

    /**
     * The fragment is created when the card is bound and captured by the listener, so every click
     * passes that same instance to showFragment.
     */
    private void bindCard(View rootView, int cardViewId, Fragment fragment,
                          int imageViewId, int iconRes, int textViewId, int labelRes) {
        CardView card = rootView.findViewById(cardViewId);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFragment(fragment);
            }
        });
        ((ImageView) rootView.findViewById(imageViewId)).setImageResource(iconRes);
        ((TextView) rootView.findViewById(textViewId)).setText(labelRes);
    }

    /**
     * Only obtains the LocationManager; updates are requested in onResume. Without the permission
     * the manager stays null until onRequestPermissionsResult sees the grant, so onResume requests
     * nothing.
     */
    private void startLocationTracking() {
        // Tests the nearby flag on MainActivity's saved state rather than on settings, and does
        // nothing when there is no activity or no saved state.
        if (getActivity() != null && ((MainActivity) getActivity()).getSavedState() != null && ((MainActivity) getActivity()).getSavedState().isNearbyEnabled()) {

            // Runtime location permission exists only from Android 6 (API 23); below it the
            // manager is obtained directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Verificamos el acceso a la ubicación del dispositivo
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();

                } else if (locationManager == null) {
                    // Obtained once; a later call keeps the existing manager.
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                }
            } else // Before Android 6 the permission is granted at install time
                if (locationManager == null) {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                }
        }
    }

    private void openFragment(Fragment fragment) {
        ((MainActivity) getActivity()).showFragment(fragment);
    }

    /**
     * Runs only from onResume with a non-null manager. The manager is set only after the
     * permission check passes, or on versions without runtime permissions.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {

        // Each provider is registered only if the device has it; when both exist, fixes from both
        // reach the same listener. The arguments are the minimum time in milliseconds and the
        // minimum distance in metres. For example, the network provider reports at most every 4 s
        // and only after a 30 m move.
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 30, locationListener);
        }

        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 30, locationListener);
        }
    }

    private boolean hasNearbyEnabled() {
        return settings.isNearbyEnabled();
    }

    private boolean hasFavoritesEnabled() {
        // An enabled section with zero favourites counts as disabled, so the section and its row are
        // hidden.
        return settings.isFavoritesEnabled() && !favorites.isEmpty();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Request code 1 matches requestLocationPermission. Once granted, the manager is obtained, and
     * onResume, which follows the permission dialog, requests the updates.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, hence the length check before
        // reading the first entry.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationTracking();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = BusDatabase.getInstance(getActivity());

        // MainActivity's saved state takes precedence over the settings stored in the database.
        if (getActivity() != null && ((MainActivity) getActivity()).getSavedState() != null) {
            settings = ((MainActivity) getActivity()).getSavedState();
        } else {
            settings = db.loadSettings();
        }

        favorites = db.getFavorites();

        // Icons are loaded eagerly, with one database query per favourite.
        for (TripDetails t : favorites) {
            List<String> paradaslinea = db.getLineIcons(t);
            t.setLineIcons(paradaslinea);
        }

        // The same condition is checked again inside startLocationTracking.
        if (getActivity() != null
                && ((MainActivity) getActivity()).getSavedState() != null
                && ((MainActivity) getActivity()).getSavedState().isNearbyEnabled()) {
            startLocationTracking();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Counts the sections shown, from 0 to 2. Example: nearby on and favourites enabled but
        // empty gives rows = 1, which selects main_launcher_impar; 0 or 2 select main_launcher.
        int rows = 0;

        if (hasNearbyEnabled()) {
            rows = rows + 1;
        }

        if (hasFavoritesEnabled()) {
            rows = rows + 1;
        }

        rootView = inflater.inflate(rows == 1 ? R.layout.main_launcher_impar : R.layout.main_launcher, container, false);

        if (!DialogHelper.isNightMode(getContext())) {
            rootView.setBackgroundResource(R.drawable.background);
        }

        // With both sections shown, the big icon is hidden.
        if (rows == 2) {
            rootView.findViewById(R.id.icon_big).setVisibility(View.GONE);
        }

        if (hasFavoritesEnabled()) {

            TextView afavoritas = rootView.findViewById(R.id.todasFavoritas);
            afavoritas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFragment(new StopsFragment());
                }
            });

            RecyclerView favouritesView = rootView.findViewById(R.id.launcher_recycler);
            favouritesView.setLayoutManager(new LinearLayoutManager(getContext()));
            favouritesView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.rv_divider)));
            List<TripDetails> favouritesToShow = new ArrayList<>();
            // Shows at most getFavoritesCount favourites, e.g. 3 of 7. The rows are copied into a
            // separate list.
            if (favorites.size() > settings.getFavoritesCount()) {
                // subList's end index is exclusive, so indices 0 to count - 1 are taken.
                favouritesToShow.addAll(favorites.subList(0, settings.getFavoritesCount()));
            } else {
                favouritesToShow.addAll(favorites);
            }
            favouritesView.setAdapter(new FavouritesAdapter(getContext(), favouritesToShow));

        } else {
            // Hides both the header and the card of the favourites section.
            rootView.findViewById(R.id.cabeceraFavoritas).setVisibility(View.GONE);
            rootView.findViewById(R.id.cardFavoritas).setVisibility(View.GONE);
        }

        if (hasNearbyEnabled()) {
            TextView acercanas = rootView.findViewById(R.id.todasCercanas);
            acercanas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFragment(new NearbyMapFragment());
                }
            });


            RecyclerView nearbyView = rootView.findViewById(R.id.launcher_recycler_cercanas);
            nearbyView.setLayoutManager(new LinearLayoutManager(getContext()));
            nearbyView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.rv_divider)));
            // Pre-filled with getNearbyCount empty rows so the card has its size before the first
            // location fix. The listener replaces them.
            nearby = new ArrayList<>();
            for (int i = 0; i < settings.getNearbyCount(); i++) {
                nearby.add(new TripDetails());
            }
            // The adapter is given nearby itself, so the listener's in-place changes appear after
            // notifyDataSetChanged.
            nearbyAdapter = new FavouritesAdapter(getContext(), nearby);
            nearbyView.setAdapter(nearbyAdapter);

        } else {
            rootView.findViewById(R.id.cabeceraCercanas).setVisibility(View.GONE);
            rootView.findViewById(R.id.cardCercanas).setVisibility(View.GONE);
        }

        // Runs after the sections are set up and uses the same two predicates, so the cards match
        // the sections shown.
        setupLauncherCards(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no fixes reach the listener while the
        // fragment is paused.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setCurrentFragment(MainFragment.this);

        ((MainActivity) getActivity()).setMapTypeItemVisible(false);

        // When search is active or location is off, the prompt is shown, nearby is turned off in
        // MainActivity, and no updates are requested. Otherwise updates start only if the manager
        // was obtained.
        if (((MainActivity) getActivity()).isSearchActive() || !((MainActivity) getActivity()).isLocationEnabled()) {
            ((MainActivity) getActivity()).showLocationPrompt();
            ((MainActivity) getActivity()).setNearbyEnabled(false);

        } else if (locationManager != null) {
            requestLocationUpdates();
        }
    }
}
