/*
 * Gson-mapped geometry of a Place; following GeoJSON, a point's coordinates hold longitude then
 * latitude.
 */
package eu.ixroto.buscoruna.rest.magallanes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Geometry {
    @Expose
    @SerializedName("coordinates")
    private double[] coordinates;

    public double[] getCoordinates() {
        return coordinates;
    }
}
