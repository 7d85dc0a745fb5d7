/*
 * One search result, where Gson maps geometry to Geometry and the properties key to PlaceDetail.
 */
package eu.ixroto.buscoruna.rest.magallanes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Place {
    @Expose
    @SerializedName("geometry")
    private Geometry geometry;
    @Expose
    @SerializedName("properties")
    private PlaceDetail detail;

    public PlaceDetail getDetail() {
        return detail;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * Returns the place name for text rendering, and throws NullPointerException if properties was
     * absent.
     */
    @Override
    public String toString() {
        return detail.getName();
    }
}
