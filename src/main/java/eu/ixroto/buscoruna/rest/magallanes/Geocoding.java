/*
 * Gson-mapped geocoding block of a MagResponse, exposing only its query object through getQuery.
 */
package eu.ixroto.buscoruna.rest.magallanes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Geocoding implements Serializable {
    @Expose
    @SerializedName("query")
    private Query query;

    public Query getQuery() {
        return query;
    }
}
