/*
 * Pairs a stop with a position and a distance so that a list of them can be sorted by distance;
 * StopMarker reads the stop and the position back out.
 */
package eu.ixroto.buscoruna.model.map;

import eu.ixroto.buscoruna.model.Stop;

public class StopDistance implements Comparable<StopDistance> {
    private final Stop stop;
    private final double latitude, longitude;
    private final Double distance;

    public StopDistance(double latitude, double longitude, double distance, Stop stop) {
        this.stop = stop;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int compareTo(StopDistance sd2) {
        // Sorts in ascending order of distance, so sorting puts the nearest stop first; comparing
        // 120.0 against 45.5 returns a positive value.
        return Double.compare(this.distance, sd2.distance);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Stop getStop() {
        return stop;
    }
}
