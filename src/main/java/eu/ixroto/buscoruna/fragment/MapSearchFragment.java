package eu.ixroto.buscoruna.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.ixroto.buscoruna.AppRepository;
import eu.ixroto.buscoruna.R;
import eu.ixroto.buscoruna.activity.MainActivity;
import eu.ixroto.buscoruna.adapter.DialogHelper;
import eu.ixroto.buscoruna.adapter.PlaceSearchAdapter;
import eu.ixroto.buscoruna.model.map.MapMarkerData;
import eu.ixroto.buscoruna.model.route.RouteLeg;
import eu.ixroto.buscoruna.support.ColorPalette;
import eu.ixroto.buscoruna.support.MapMarkers;
import eu.ixroto.buscoruna.support.Navigator;
import eu.ixroto.buscoruna.rest.MagallanesEndpoint;
import eu.ixroto.buscoruna.rest.RestApiAdapter;
import eu.ixroto.buscoruna.rest.magallanes.MagResponse;
import eu.ixroto.buscoruna.rest.magallanes.Place;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that represents the interface to request and search routes between an origin and a destination using Google Maps to display the details. 
 *
 */
public class MapSearchFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
	
	private GoogleMap map;
	private LocationManager locationManager;
	private Button searchButton;

	private ProgressDialog progressDialog;
	
	private AppRepository appRepository;
	
	private AutoCompleteTextView originTextView;
	private AutoCompleteTextView destinyTextView;
	
	/**
	 * Null until a place is chosen. Search runs only when both origin and destination markers are
	 * set.
	 */
	private MarkerOptions originMarker;
	private MarkerOptions destinyMarker;
	
	/**
	 * Cleared after the first location fix so the camera is recentred only once.
	 */
	private boolean firstLocation = true;
	
	/** The icon used for the marker of the origin point */
	private BitmapDescriptor originIcon;
	
	/** The icon used for the marker of the destination point */
	private BitmapDescriptor destinyIcon;
	
	/**
	 * Null until the first location fix, and the my-location button does nothing until then.
	 */
	private LatLng currentLatLng;
	
	MagallanesEndpoint placesEndpoint;
	
	/**
	 * Task that performs the search of routes between an origin point and a destination point
	 *
	 */
	private class RouteSearchTask extends AsyncTask<LatLng, Void, List<RouteLeg>> {
		@Override
		protected List<RouteLeg> doInBackground(LatLng... params) {
			// Expects exactly two points, origin first, then destination, as passed by the search
			// button.
			return appRepository.findRoutesBetween(params[0], params[1], 5);
		}
		
		@Override
		protected void onPostExecute(List<RouteLeg> routes) {
			progressDialog.dismiss();
			// Only a null result shows the no-route alert. Any list, empty or not, opens the
			// results screen with the destination marker.
			if (routes == null) {
				showNoRouteAlert();
			} else {
				MapMarkerData resultMarkerData = new MapMarkerData(destinyMarker.getPosition().latitude, destinyMarker.getPosition().longitude, destinyMarker.getTitle(), destinyMarker.getSnippet());
				Navigator.openSearchResults(getActivity(), routes, resultMarkerData);
			}
		}
	}
	
	private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        	if (isAdded()) {
	        	Log.i("MapsActivity", "Location: " + location.getLatitude() + " " + location.getLongitude());
	    		currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
	    		// The camera is recentred only on the first fix, so later fixes don't override
	    		// where the user has panned.
	    		if (firstLocation) {
		    		// Move the center of the map to the current location
		    		map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16.0F));
		    		firstLocation = false;
	    		}
        	}
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        
        FragmentManager fm = getChildFragmentManager();
        // Get a handle to the Map Fragment 
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_search);
        // An existing map fragment is reused so a second one isn't added. getMapAsync is called
        // either way.
        if (mapFragment == null) {
        	mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.map_search, mapFragment);
            fragmentTransaction.commit();
        }
        mapFragment.getMapAsync(this);
    }

	public void toggleMapType() {
		// The map is null until onMapReady runs, and until then this does nothing. Any type other
		// than normal switches back to normal.
		if (map != null) {
			if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			} else {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}
	}

	/** Reverse geocodes the point selected on the map to get an address for it. */
	@Override
	public void onMapClick(LatLng point) {
		if (point != null) {
			reverseGeocode(point);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appRepository = new AppRepository(getActivity());
		appRepository.open();
		
		// The repository must be initialised first, because the base URL is read from its
		// parameters. setupViews hands this endpoint to both search adapters.
		placesEndpoint = RestApiAdapter.getClient(appRepository.getParameter("PLACES_BASE_URL")).create(MagallanesEndpoint.class);
	}
	
	@Override
	public void onMapReady(GoogleMap gmap) {
		this.map = gmap;
		// Initially we select the normal map type
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setTrafficEnabled(false);
		map.setIndoorEnabled(false);
		map.setBuildingsEnabled(false);
		// Reverse geocode the points selected on the map
		map.setOnMapClickListener(this);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		
		setupMapPadding();
		setupViews();
		
		// Below API level M the permission is granted at install, so updates are requested without
		// a runtime check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (locationManager != null) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        			// The network provider reports every change; the GPS provider is limited to
        			// one update every 5000 ms, with no minimum distance.
        			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
				}
					map.setMyLocationEnabled(true);
			} else {
				// Without the permission, location updates start only once
				// onRequestPermissionsResult sees the grant.
				requestLocationPermission();
			}
		} else {
			if (locationManager != null) {
	        	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
			}
        	map.setMyLocationEnabled(true);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_map_busqueda_v2, container, false);
		return view;
	}

	@Override
	public void onPause() {
        super.onPause();
        // Stops the updates requested in onMapReady or onRequestPermissionsResult; onResume
        // requests them again.
        if (locationManager != null) {
        	locationManager.removeUpdates(locationListener);
        }
    }
	
	private void requestLocationPermission() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 99);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 99 must match the request code passed in requestLocationPermission, or the grant is
		// never acted on here.
		if (requestCode == 99) {
			// Granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					if (locationManager != null) {
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	        			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
					}
	        		map.setMyLocationEnabled(true);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity)getActivity()).updateTitleForFragment(this);
		((MainActivity)getActivity()).setMapTypeItemVisible(true);
		((MainActivity)getActivity()).setCurrentFragment(this);
		// The updates removed in onPause start again once the map is ready and the permission held.
		if (map != null && locationManager != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
		}
	}

	/**
	 * Updates the visualization of the markers.
	 * Origin and destination markers are displayed and the camera is zoomed to display both points.
	 */
	private void updateMarkers() {
		// Remove previous origin and destination markers
		map.clear();
		
		if (originMarker != null) {
			map.addMarker(originMarker);
		}
		if (destinyMarker != null) {
			map.addMarker(destinyMarker);
		}
		// Once both markers are set the button is enabled. Nothing here disables it again.
		if (originMarker != null && destinyMarker != null) {
			// We enable the search button when both markers are fixed
			searchButton.setEnabled(true);
			ColorPalette palette = new ColorPalette(getActivity());
			searchButton.setTextColor(palette.getMapButton());
		}
		
		zoomToMarkers();
	}
	
	/**
	 * Sets the zoom of the map to show both origin and destination markers
	 */
	private void zoomToMarkers() {
		// Get the limits of the markers to move the map: both points when both are set, otherwise the single one.
		LatLngBounds.Builder zoomBuilder = new LatLngBounds.Builder();
		LatLng targetLatLng = null;
		if (originMarker != null) {
			zoomBuilder.include(originMarker.getPosition());
			targetLatLng = originMarker.getPosition();
		}
		if (destinyMarker != null) {
			zoomBuilder.include(destinyMarker.getPosition());
			targetLatLng = destinyMarker.getPosition();
		}
		
		// With both markers the camera fits both points with 100 px padding. With only one,
		// targetLatLng is that marker and the zoom is 16.
		if (originMarker != null && destinyMarker != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(zoomBuilder.build(), 100));
		} else if (targetLatLng != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, 16.0F));
		}
	}
	
	/**
	 * Creates the marker options for a place using the given icon.
	 * 
	 * @param place place used to build the marker, containing the location and name to be displayed
	 * @param icon icon that represents the point in the map, normally different for origin and destination
	 * 
	 * @return marker options that can be added to the map
	 */
	private MarkerOptions createMarker(Place place, BitmapDescriptor icon) {
		MarkerOptions marker = new MarkerOptions();
		// Place coordinates are read as [longitude, latitude], so coordinates {-8.41, 43.37}
		// become a LatLng of latitude 43.37 and longitude -8.41.
		marker.position(new LatLng(place.getGeometry().getCoordinates()[1], place.getGeometry().getCoordinates()[0]));
		// The title comes from the place's toString, while reverse geocoding uses the detail name.
		marker.title(place.toString());
		marker.icon(icon);
		marker.draggable(true);
		return marker;
	}
	
    /**
     * Moves the camera to the last known location, or to the default center when none is available
     */
    private void moveToLastKnownLocation() {
    	Location lastLocation = null;
    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && locationManager != null) {
            	// Only the network provider's last location is used. If there is none, or no
            	// permission, the camera falls back to the default centre.
            	lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); //You can also use LocationManager.GPS_PROVIDER and LocationManager.PASSIVE_PROVIDER
            }
        } else if (locationManager != null) {
        	lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); //You can also use LocationManager.GPS_PROVIDER and LocationManager.PASSIVE_PROVIDER
        }
    	if (lastLocation == null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapMarkers.defaultCenter, 16.0F));
    	} else {
            LatLng myPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 16.0F));
    	}
    }
    
    /** Loads the icons of the origin and destination markers if they are not loaded yet */
  	private void loadMarkerIcons() {
    	// Called from both setupViews and reverseGeocode, so the icons exist whichever runs first.
    	if (originIcon == null) {
    		originIcon = BitmapDescriptorFactory.fromResource(R.drawable.parada_ida);
	    }
	    if (destinyIcon == null) {
	    	destinyIcon = BitmapDescriptorFactory.fromResource(R.drawable.parada_fin);
        }
    }
	
	/**
	 * Reverse geocoding always sets the origin, never the destination.
	 */
	private void reverseGeocode(final LatLng point) {
		loadMarkerIcons();
		progressDialog = DialogHelper.showProgressDialog(getActivity(), R.string.alert_search_address);
		
		Call<MagResponse> placesCall = placesEndpoint.reverse(String.valueOf(point.latitude), String.valueOf(point.longitude));
		placesCall.enqueue(new Callback<MagResponse>() {
			@Override
			public void onResponse(Call<MagResponse> call, Response<MagResponse> response) {
				if (response.isSuccessful()) {
					MagResponse apiResponse = response.body();
					List<Place> places = apiResponse.getFeatures();
					// Only the first feature is used. An empty list leaves the origin text and
					// marker unchanged.
					if (places.isEmpty() == false) {
						Place place = places.get(0);
						originTextView.setText(place.getDetail().getName());
						MarkerOptions marker = new MarkerOptions();
						marker.position(point);
						marker.title(places.get(0).getDetail().getName());
						marker.icon(originIcon);
						marker.draggable(true);
						originMarker = marker;
						updateMarkers();
					}
				}
				// The dialog is dismissed whether or not a place was found. Only a call failure
				// shows the no-address toast.
				progressDialog.dismiss();
			}

			@Override
			public void onFailure(Call<MagResponse> call, Throwable t) {
				Log.e("BusCoruna", "Error consultando a magallanes ", t);
				progressDialog.dismiss();
				// Once the user has left the screen there is no activity to show the toast on.
				if (isAdded()) {
					Toast.makeText(getActivity(), R.string.no_address, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void setupViews() {
		loadMarkerIcons();
		originTextView = (AutoCompleteTextView) getActivity().findViewById(R.id.originTextView);
		if (originTextView != null) {
			// Origin and destination each get their own adapter. Picking an item replaces that
			// marker.
			final PlaceSearchAdapter adapter = new PlaceSearchAdapter(getContext(), R.layout.row_busqueda, placesEndpoint);
			originTextView.setAdapter(adapter);
			originTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					originMarker = createMarker(adapter.getItem(position), originIcon);
					updateMarkers();
				}
			});
		}
		destinyTextView = (AutoCompleteTextView) getActivity().findViewById(R.id.destinyTextView);
		if (destinyTextView != null) {
			final PlaceSearchAdapter adapter = new PlaceSearchAdapter(getContext(), R.layout.row_busqueda, placesEndpoint);
			destinyTextView.setAdapter(adapter);
			destinyTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					destinyMarker = createMarker(adapter.getItem(position), destinyIcon);
					updateMarkers();
				}
			});
		}

		ImageButton myLocation = (ImageButton) getActivity().findViewById(R.id.imageLocation);
		if (myLocation != null) {
			myLocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (currentLatLng != null) {
						reverseGeocode(currentLatLng);
					}
				}
			});
		}

		searchButton = (Button) getActivity().findViewById(R.id.btn_search);
		// Initialize search button with disabled color
		if (searchButton != null) {
			searchButton.setEnabled(false);
			ColorPalette palette = new ColorPalette(getActivity());
			searchButton.setTextColor(palette.getMapButtonDisabled());
		
			searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = DialogHelper.showProgressDialog(getActivity(), R.string.alert_search_routes);
				// The progress dialog is shown before this check, and only the task's
				// onPostExecute dismisses it.
				if (originMarker != null && destinyMarker != null) {
					new RouteSearchTask().execute(originMarker.getPosition(), destinyMarker.getPosition());
				}
			}
			});
		}
	}
	
	private void setupMapPadding() {
        // The camera is positioned before the padding is applied.
        moveToLastKnownLocation();

        // Pad the map with the heights of the header and the footer once the layout is done
        final View headerView = getActivity().findViewById(R.id.map_header);
        final View footerView = getActivity().findViewById(R.id.map_footer);
		final View searchView = getActivity().findViewById(R.id.map_search);

		// Without a live observer no listener is added and the map keeps its default padding.
		if (searchView != null && searchView.getViewTreeObserver() != null && searchView.getViewTreeObserver().isAlive()) {
	    	searchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    	            	// The listener removes itself before padding the map, so the padding is
    	            	// applied once, after the first layout, when the header and footer heights
    	            	// are known.
    	            	searchView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    	            } else {
    	            	searchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	            }
                	map.setPadding(0, headerView.getHeight(), 0, footerView.getHeight());
                }
            });
	    }
    }
	
	private void showNoRouteAlert() {
		DialogHelper.createDialogWithTitleRes(getActivity(), R.string.no_route_results_alert_title, R.string.no_route_results_alert_message, 0, null).show();
	}
	
}
