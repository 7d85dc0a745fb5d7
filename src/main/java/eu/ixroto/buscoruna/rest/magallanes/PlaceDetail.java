/*
 * Serializable Gson model of a place's properties, of which only name is read.
 */
package eu.ixroto.buscoruna.rest.magallanes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlaceDetail implements Serializable {
    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
