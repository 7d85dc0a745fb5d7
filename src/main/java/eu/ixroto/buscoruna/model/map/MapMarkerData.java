/*
 * Immutable, serializable map point with a position, a name and a description. MapMarkers turns it
 * into marker options, and Navigator passes it to the search results screen as an intent extra.
 */
package eu.ixroto.buscoruna.model.map;

import java.io.Serializable;

/**
 * Clase que representa un marcador sencillo del mapa con lat, long y título
 */
public class MapMarkerData implements Serializable {
    /**
     * These are boxed values, so a null here makes MapMarkers throw a NullPointerException when it
     * unboxes them into a LatLng.
     */
    private final Double latitude, longitude;
    private final String name, description;

    public MapMarkerData(Double latitude, Double longitude, String name, String description) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.description = description;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }


    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

}
