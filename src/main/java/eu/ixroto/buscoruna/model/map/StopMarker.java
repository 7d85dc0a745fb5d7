/*
 * Map marker for a bus stop that keeps the stop, its position as a LatLng, a display label and a
 * key taken from the stop's toString(). MapMarkers uses the key as the marker title and the label
 * as the snippet.
 */
package eu.ixroto.buscoruna.model.map;

import com.google.android.gms.maps.model.LatLng;

import eu.ixroto.buscoruna.model.Stop;

/**
 * Clase que representa un marcador de parada para el mapa
 *
 * @see <code>Stop</code>
 */
public class StopMarker {
    private final Stop stop;
    private final LatLng position;
    private final String label, stopKey;

    public StopMarker(StopDistance stopDistance, String label) {
        this.stop = stopDistance.getStop();
        this.position = new LatLng(stopDistance.getLatitude(), stopDistance.getLongitude());
        // The key is computed once, so it reflects the stop's toString() at construction time.
        this.stopKey = stopDistance.getStop().toString();
        this.label = label;
    }

    public LatLng getPosition() {
        return position;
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

    /**
     * Gives the same result as the StopDistance constructor but from explicit coordinates; a null
     * stop throws at toString().
     */
    public StopMarker(Stop stop, double latitude, double longitude, String label) {
        this.stop = stop;
        this.position = new LatLng(latitude, longitude);
        this.stopKey = stop.toString();
        this.label = label;
    }
}
