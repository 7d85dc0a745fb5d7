/*
 * Retrofit interface fetching a line's timetable JSON, where lineId fills the path, so "5"
 * requests /timetable_v2/line5.json.
 */
package eu.ixroto.buscoruna.rest;

import eu.ixroto.buscoruna.rest.time.Timetable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface TimeEndpoint {

    @GET("/timetable_v2/line{lineId}.json")
    Call<Timetable> getLineTimetable(@Path("lineId") String lineId);

}
