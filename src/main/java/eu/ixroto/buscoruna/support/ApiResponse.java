/*
 * Holds the outcome of one fetch: a status code (0 success, -1 unknown host, -2 any other failure,
 * as BusApi assigns them) and the parsed JSON body, which is null on failure.
 */
package eu.ixroto.buscoruna.support;

import org.json.JSONObject;

public class ApiResponse {

    private final int status;
    private final JSONObject body;

    ApiResponse(int status, JSONObject body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public JSONObject getBody() {
        return body;
    }
}
