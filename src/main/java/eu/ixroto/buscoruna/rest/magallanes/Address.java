/*
 * Gson-mapped holder for an address's road and house_number keys, with no accessors.
 */
package eu.ixroto.buscoruna.rest.magallanes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Address {
    @Expose
    @SerializedName("road")
    private String road;
    @Expose
    @SerializedName("house_number")
    private String house_number;


}
