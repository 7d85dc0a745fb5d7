/*
 * Converts the three marker models into Google Maps MarkerOptions with a caller-supplied icon, and
 * exposes fixed coordinates as a default centre.
 */
package eu.ixroto.buscoruna.support;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.ixroto.buscoruna.model.map.MapMarkerData;
import eu.ixroto.buscoruna.model.map.StopMarker;
import eu.ixroto.buscoruna.model.map.StopPoint;

public class MapMarkers {
    public static final LatLng defaultCenter = new LatLng(43.357085, -8.404528);

    public static MarkerOptions toOptionsFromMapMarkerData(MapMarkerData marker, BitmapDescriptor markerIcon) {
        MarkerOptions options = new MarkerOptions();
        options.title(marker.getName());
        options.snippet(marker.getDescription());
        // Unboxes the Double coordinates, so a null latitude or longitude throws a
        // NullPointerException here.
        options.position(new LatLng(marker.getLatitude(), marker.getLongitude()));
        options.icon(markerIcon);
        return options;
    }

    public static MarkerOptions toOptionsFromStopMarker(StopMarker marker, BitmapDescriptor markerIcon) {
        MarkerOptions options = new MarkerOptions();
        // Stop markers use the stop key as the title and the label as the snippet, where
        // MapMarkerData uses its name and description instead.
        options.title(marker.getStopKey());
        options.snippet(marker.getLabel());
        options.position(marker.getPosition());
        options.icon(markerIcon);
        return options;
    }

    public static MarkerOptions toOptionsFromStopPoint(StopPoint point, BitmapDescriptor markerIcon) {
        MarkerOptions options = new MarkerOptions();
        options.title(point.getStopKey());
        options.snippet(point.getLabel());
        // Unboxes as above, so a StopPoint with a null coordinate throws here.
        options.position(new LatLng(point.getLatitude(), point.getLongitude()));
        options.icon(markerIcon);
        return options;
    }
}
