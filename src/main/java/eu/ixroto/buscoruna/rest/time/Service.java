/*
 * One timetable service: Gson fills an Integer type plus departure and return lists of Time, and
 * the setters allow building one by hand.
 */
package eu.ixroto.buscoruna.rest.time;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Service implements Serializable {

    /**
     * Boxed Integer, so it stays null when the key is missing.
     */
    @Expose
    @SerializedName("type")
    private Integer type;
    @Expose
    @SerializedName("departure")
    private List<Time> departureTime = null;

    /**
     * The JSON key is return, a Java keyword, so the field is named returnTime.
     */
    @Expose
    @SerializedName("return")
    private List<Time> returnTime = null;

    public List<Time> getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(List<Time> departureTime) {
        this.departureTime = departureTime;
    }

    public List<Time> getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(List<Time> returnTime) {
        this.returnTime = returnTime;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }


}
