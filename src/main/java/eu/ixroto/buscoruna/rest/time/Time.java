/*
 * A single scheduled time, holding its text as sent by the server and a special flag, Serializable
 * like its Service.
 */
package eu.ixroto.buscoruna.rest.time;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Time implements Serializable {

    /**
     * Primitive, so a missing special key reads as false.
     */
    @Expose
    @SerializedName("special")
    private boolean special;
    @Expose
    @SerializedName("time")
    private String time;

    public String getTime() {
        return time;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
