/*
 * Top-level Gson model of a search or reverse reply: a list of Place features plus geocoding
 * metadata.
 */
package eu.ixroto.buscoruna.rest.magallanes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MagResponse {
    /**
     * A missing key leaves this field null.
     */
    @Expose
    @SerializedName("features")
    private List<Place> features;
    @Expose
    @SerializedName("geocoding")
    private Geocoding geocoding;


    public List<Place> getFeatures() {
        return features;
    }

    public Geocoding getGeocoding() {
        return geocoding;
    }
}
