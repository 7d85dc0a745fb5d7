/*
 * Gson model of the geocoding query object, exposing its text value.
 */
package eu.ixroto.buscoruna.rest.magallanes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Query {
    @Expose
    @SerializedName("text")
    private String text;

    public String getText() {
        return text;
    }
}
