/*
 * Retrofit interface that posts form-encoded device-token data to paths relative to the client's
 * base URL.
 */
package eu.ixroto.buscoruna.rest;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface Endpoint {

    @FormUrlEncoded
    @POST(ConstantesRestAPI.KEY_POST_TOKEN)
    Call<Response> registrarTokenID(@Field("token") String token, @Field("bus") Integer bus_actualizar, @Field("parada") Integer parada, @Field("linea") Integer linea, @Field("tiempo") Integer tiempo);

    @FormUrlEncoded
    @POST(ConstantesRestAPI.LIVE_TOKEN)
    Call<Response> liveToken(@Field("token") String token);
}
