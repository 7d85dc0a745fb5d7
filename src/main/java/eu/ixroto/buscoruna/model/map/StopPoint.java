/*
 * Serializable stop marker data that keeps raw boxed coordinates instead of a LatLng, so it can
 * travel inside a RouteLeg as an intent extra; serialising it also serialises its Stop.
 */
package eu.ixroto.buscoruna.model.map;

import eu.ixroto.buscoruna.model.Stop;

import java.io.Serializable;

public class StopPoint implements Serializable {
    private final Stop stop;
    private final Double latitude, longitude;
    private final String label, stopKey;

    public StopPoint(Stop stop, double latitude, double longitude, String label) {
        this.stop = stop;
        this.latitude = latitude;
        this.longitude = longitude;
        // The key is fixed at construction from stop.toString(); MapMarkers uses it as the marker
        // title.
        this.stopKey = stop.toString();
        this.label = label;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Stop getStop() {
        return stop;
    }

    public String getLabel() {
        return label;
    }

    public String getStopKey() {
        return stopKey;
    }
}
