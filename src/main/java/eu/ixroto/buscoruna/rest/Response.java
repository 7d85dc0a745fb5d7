package eu.ixroto.buscoruna.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the Endpoint replies; the token "OK" means the request was accepted.
 */
public class Response {
    @Expose
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
