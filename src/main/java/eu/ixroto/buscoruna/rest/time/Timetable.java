/*
 * Root of a line timetable reply from TimeEndpoint: an extension string and the list of services.
 */
package eu.ixroto.buscoruna.rest.time;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Timetable {

    @Expose
    @SerializedName("extension")
    private String extension;
    /**
     * The JSON key services maps to the singular field service, which stays null if the key is
     * absent.
     */
    @Expose
    @SerializedName("services")
    private List<Service> service = null;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public List<Service> getService() {
        return service;
    }

    public void setService(List<Service> service) {
        this.service = service;
    }

}
