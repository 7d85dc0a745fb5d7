/*
 * Builds Retrofit clients that decode JSON bodies with a default Gson instance.
 */
package eu.ixroto.buscoruna.rest;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestApiAdapter {

    private static Retrofit retrofit;

    /**
     * Builds a new client on every call and stores it in the static field over any earlier one.
     */
    public static Retrofit getClient(String url) {
        Retrofit.Builder retrofit = new Retrofit.Builder();
        retrofit.baseUrl(url);
        retrofit.addConverterFactory(GsonConverterFactory.create());
        RestApiAdapter.retrofit=retrofit.build();
        return RestApiAdapter.retrofit;
    }


    public Endpoint establecerConexionRestAPI(String url){

        Retrofit.Builder retrofit = new Retrofit.Builder();
        // Endpoint's relative paths are appended to this url's path, so the url must end in a
        // slash for Retrofit to accept it.
        retrofit.baseUrl(url);
        retrofit.addConverterFactory(GsonConverterFactory.create());

        return retrofit.build().create(Endpoint.class);
    }

}
