/*
 * Retrofit interface for place search by text and reverse lookup by coordinates, both answered as
 * MagResponse.
 */
package eu.ixroto.buscoruna.rest;

import eu.ixroto.buscoruna.rest.magallanes.MagResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MagallanesEndpoint {

    @GET("/v1/autocomplete?focus.point.lat=43.36208&focus.point.lon=-8.412474&lang=es")
    Call<MagResponse> search(@Query("text") String texto);

    /**
     * size=1 limits the reverse lookup to at most one feature.
     */
    @GET("/v1/reverse?size=1&lang=es")
    Call<MagResponse> reverse(@Query("point.lat") String lat, @Query("point.lon") String lon);

}
