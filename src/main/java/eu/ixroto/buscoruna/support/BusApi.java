/*
 * Fetches bus data from a remote provider as JSON and turns it into model lists for arrivals,
 * stops and line services. Each fetch builds its URL from the database parameters PROVIDER and
 * PROVIDER_QUERY plus a func-specific query, then wraps the parsed body and a status code in an
 * ApiResponse. The parse methods take that body, which may be null, and return an empty or partial
 * list rather than throwing. They walk the nested "lineas"/"buses" or "paradas" arrays and look up
 * stop names through BusDatabase. A bad entry is caught and skipped, so the remaining lines or
 * stops still come through.
 */
package eu.ixroto.buscoruna.support;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eu.ixroto.buscoruna.BusDatabase;
import eu.ixroto.buscoruna.model.Arrival;
import eu.ixroto.buscoruna.model.BusArrival;
import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.Service2;
import eu.ixroto.buscoruna.model.ServiceGroup;
import eu.ixroto.buscoruna.model.Stop;
import eu.ixroto.buscoruna.model.Trip;

public class BusApi {

    /**
     * Lists arrivals under "buses.lineas" for the trip's line only. Line names are compared
     * ignoring case. A null line URL accepts every line. If one bus entry fails, the remaining
     * buses of that line are dropped, but buses already added stay in the result.
     */
    public static List<Arrival> parseArrivals(JSONObject response, Trip trip, BusDatabase database, Activity caller) {
        // Read before the null check, so trip and its line must be non-null even when response is
        // null.
        String requestedLine = trip.getLine().getUrl();
        List<Arrival> result = new ArrayList<>();
        if (response == null) {
            return result;
        }
        try {
            // A missing "buses" key throws JSONException, which the outer catch turns into an
            // empty result.
            JSONObject buses = response.getJSONObject("buses");
            // isNull is true both when "lineas" is absent and when it holds JSON null.
            if (buses.isNull("lineas")) {
                Log.i("BusCoruna", "No hay resultados");
            } else {
                JSONArray lines = buses.getJSONArray("lineas");
                for (int i = 0; i < lines.length(); i++) {
                    try {
                        JSONObject currentLine = lines.getJSONObject(i);
                        String lineName = currentLine.getString("linea");
                        if (requestedLine == null || requestedLine.equalsIgnoreCase(lineName)) {
                            JSONArray buss = currentLine.getJSONArray("buses");
                            for (int j = 0; j < buss.length(); j++) {
                                // A non-object entry throws ClassCastException here, which the
                                // per-line catch absorbs.
                                JSONObject current = (JSONObject) buss.get(j);
                                String bus = readBus(current);
                                String time = readTime(current);
                                String lastStop = readLastStop(current);

                                Arrival item = new Arrival(bus);

                                // Same mapping as parseMinutes: "<1" becomes 0.0 and "0" becomes
                                // -1.0; any other value must be an integer string.
                                if ("<1".equals(time)) {
                                    item.setMinutes(0.0);
                                } else if ("0".equals(time)) {
                                    item.setMinutes(-1.0);
                                } else {
                                    // Por defecto conservamos el valor recibido
                                    double minutes = Integer.valueOf(time);
                                    item.setMinutes(minutes);

                                    // The stop derived from travel time is set here and then
                                    // replaced at the later setStop call.
                                    Stop stop = database.findStopByTravelTime(trip, minutes);
                                    item.setStop(stop);
                                }

                                // Buscamos la parada en la base de datos
                                Stop stop = database.getStopById(Integer.valueOf(lastStop));

                                // When the final stop is unknown, an analytics event records its
                                // raw id, and a placeholder Stop with id -1 uses that raw string
                                // as both of its names.
                                if (stop == null) {
                                    Log.e("BusCoruna", "No se ha encontrado la parada \"" + lastStop + "\" de la linea " + lineName);

                                    Bundle bundle = new Bundle();
                                    bundle.putString("stop_name", lastStop);
                                    FirebaseAnalytics.getInstance(caller).logEvent("lost_stops", bundle);

                                    stop = new Stop(-1, lastStop, lastStop);
                                }

                                item.setStop(stop);

                                result.add(item);
                            }
                        }
                    } catch (Exception e) {
                        // Si se produce un error parseando una linea ignoramos el resto y seguimos con la siguiente
                    }
                }
            }
        } catch (JSONException e) {
            // Si se produce un error devolvemos la lista vacia
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects one BusArrival per bus reported under each nested "paradas" group, naming the stop
     * the bus is at and the line's next stop after it. Duplicate arrivals are skipped, and a stop
     * entry that fails to parse is dropped on its own.
     */
    public static List<BusArrival> parseStops(JSONObject response, Line line, BusDatabase database) {
        List<BusArrival> result = new ArrayList<>();
        if (response == null) {
            return result;
        }
        try {
            JSONArray paradasJSON = response.getJSONArray("paradas");
            for (int n = 0; n < paradasJSON.length(); n++) {
                JSONArray paradas = paradasJSON.getJSONObject(n).getJSONArray("paradas");
                for (int j = 0; j < paradas.length(); j++) {
                    try {
                        JSONObject parada = paradas.getJSONObject(j);
                        Log.e("BusCoruna", parada.toString());
                        // Stops without any bus are skipped, so only stops with a bus present
                        // produce entries.
                        if (!parada.isNull("buses")) {
                            String numero = parada.getString("parada");
                            JSONArray buses = parada.getJSONArray("buses");
                            for (int i = 0; i < buses.length(); i++) {
                                String bus = readBus(buses.getJSONObject(i));
                                // If the id is unknown and the lookup yields null, stop.getName
                                // throws; the catch then drops this whole stop entry.
                                Stop stop = database.getStopById(Integer.valueOf(numero));
                                Stop nextStop = database.getNextStop(line, stop);
                                String startStop = stop.getName();
                                String endStop = nextStop.getName();

                                BusArrival busArrival = new BusArrival(bus, startStop, endStop, "");
                                // Deduplication relies on BusArrival.equals, so an entry equal to
                                // one already collected is not added again.
                                if (!result.contains(busArrival)) {
                                    result.add(busArrival);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Si se produce un error parseando una parada la ignoramos y seguimos con la siguiente
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            // Si se produce un error devolvemos la lista obtenida hasta ese momento
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds one ServiceGroup per line. The first bus supplies the group's own fields, and every
     * later bus becomes a Service2 in the group's list.
     */
    public static List<ServiceGroup> parseLines(JSONObject response, BusDatabase database) {
        List<ServiceGroup> result = new ArrayList<>();
        if (response == null) {
            return result;
        }
        try {
            JSONObject buses = response.getJSONObject("buses");
            if (buses.isNull("lineas")) {
                Log.i("BusCoruna", "No hay resultados");
            } else {
                JSONArray lines = buses.getJSONArray("lineas");
                for (int i = 0; i < lines.length(); i++) {
                    try {
                        JSONObject currentLine = lines.getJSONObject(i);
                        String lineName = currentLine.getString("linea");
                        JSONArray buss = currentLine.getJSONArray("buses");
                        // An empty "buses" array makes get(0) throw JSONException, so that line is
                        // skipped.
                        JSONObject firstService = (JSONObject) buss.get(0);

                        ServiceGroup serviceGroup = new ServiceGroup();
                        serviceGroup.setIcon(database.getLineIcon(lineName));
                        serviceGroup.setBus(readBus(firstService));
                        serviceGroup.setLine(lineName);
                        // parseMinutes maps the special values, so "<1" gives 0 for the first bus.
                        serviceGroup.setMinutes(parseMinutes(firstService));
                        serviceGroup.setStop(resolveStop(database, firstService, lineName));

                        // The services list is only set when there are at least two buses, so a
                        // single-bus group keeps its default services.
                        if (buss.length() > 1) {
                            List<Service2> services = new ArrayList<>();
                            for (int j = 1; j < buss.length(); j++) {
                                JSONObject service = (JSONObject) buss.get(j);
                                Service2 currentService = new Service2();
                                currentService.setName(readBus(service));
                                // The time is parsed raw here, so a value like "<1" on a later bus
                                // throws and the whole line's group is lost.
                                currentService.setMinutes(Integer.valueOf(readTime(service)));
                                currentService.setStop(resolveStop(database, service, lineName));
                                services.add(currentService);
                            }
                            serviceGroup.setServices(services);
                        }
                        result.add(serviceGroup);
                    } catch (Exception e) {
                        // Si se produce un error parseando una linea la ignoramos y seguimos con la siguiente
                    }
                }
            }
        } catch (JSONException e) {
            // Si se produce un error devolvemos la lista vacia
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a status of 0 with the body on success, -1 for an unknown host and -2 for any other
     * failure or a non-OK "resultado". It never returns null.
     */
    private static ApiResponse fetchJson(BusDatabase database, String path, String query) {
        ApiResponse response = null;
        try {
            // En Android 4.4 o inferior se establece un SSLSocketFactory personalizado
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // The default factory is process-wide, so every HttpsURLConnection created
                // afterwards uses TlsSocketFactory.
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            }

            // The URL is plain concatenation: PROVIDER value, then path, then a query that itself
            // starts with "&dato=".
            URL url = new URL(database.getParameter("PROVIDER")
                    + path
                    + query);
            URLConnection request = url.openConnection();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            request.getInputStream(), "UTF-8"));
            String line;
            StringBuilder builder = new StringBuilder();
            // readLine drops line terminators; appending "\n" keeps the lines apart before JSON
            // parsing.
            while ((line = in.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }

            in.close();

            String json = builder.toString();

            JSONObject object = new JSONObject(json);

            // A well-formed body whose "resultado" is not OK is treated like a transport failure,
            // with -2 and no body.
            if (isErrorResult(object)) {
                response = new ApiResponse(-2, null);
            } else {
                response = new ApiResponse(0, object);
            }
        } catch (Exception e) {
            Log.e("BusCoruna", "No se ha descargado la informacion", e);
            // UnknownHostException usually means DNS or the network is unavailable, so callers can
            // tell it apart from other errors through -1.
            if (e instanceof UnknownHostException) {
                response = new ApiResponse(-1, null);
            } else {
                response = new ApiResponse(-2, null);
            }
        }
        return response;
    }

    /**
     * Queries arrivals for one stop code (func=0) through queryArrivals.
     */
    public static ApiResponse fetchArrivals(BusDatabase database, int stopCode) {
        return queryArrivals(database, stopCode);
    }

    /**
     * Queries the stops of a line (func=2) against the same PROVIDER_QUERY path.
     */
    public static ApiResponse fetchStops(BusDatabase database, Line line) {
        return fetchJson(database, database.getParameter("PROVIDER_QUERY"), buildStopsQuery(line));
    }

    /**
     * Query for the stops of a line: func=2 with the line URL as dato. The trailing "_" value
     * is the current time in milliseconds, so every request URL is different.
     */
    private static String buildStopsQuery(Line line) {
        return new StringBuilder()
                .append("&dato=")
                .append(line.getUrl())
                .append("&func=2&_")
                .append(new Date().getTime())
                .toString();
    }

    private static String readBus(JSONObject bus) throws JSONException {
        return bus.getString("bus");
    }

    /**
     * Example: stopCode 42 at epoch millis 1000 gives "&dato=42&func=0&_1000". The time suffix
     * changes every call.
     */
    private static String buildArrivalsQuery(int stopCode) {
        return new StringBuilder()
                .append("&dato=")
                .append(String.valueOf(stopCode))
                .append("&func=0&_")
                .append(new Date().getTime())
                .toString();
    }

    private static String readTime(JSONObject jsonObject) throws JSONException {
        return jsonObject.getString("tiempo");
    }

    /**
     * Maps the "tiempo" field: "<1" gives 0 (arriving now), "0" gives -1, and "7" gives 7. A
     * non-integer value throws NumberFormatException.
     */
    private static int parseMinutes(JSONObject bus) throws JSONException {
        String time = readTime(bus);
        if ("<1".equals(time)) {
            return 0;
        } else if ("0".equals(time)) {
            return -1;
        } else {
            // Por defecto conservamos el valor recibido
            return Integer.valueOf(time);
        }
    }

    private static String readLastStop(JSONObject jsonObject) throws JSONException {
        return jsonObject.getString("ult_parada");
    }

    /**
     * Resolves a service's "ult_parada" id to a stored Stop. It falls back to a placeholder with
     * id -1 named by the raw value, and unlike parseArrivals it logs no analytics event.
     */
    private static Stop resolveStop(BusDatabase database, JSONObject service, String lineName) throws JSONException {
        String lastStop = readLastStop(service);
        // A non-numeric "ult_parada" throws NumberFormatException, which is unchecked and so
        // passes up to the caller's catch.
        Stop stop = database.getStopById(Integer.valueOf(readLastStop(service)));
        if (stop == null) {
            Log.e("BusCoruna", "No se ha encontrado la parada \"" + lastStop + "\" de la linea " + lineName);
            stop = new Stop(-1, lastStop, lastStop);
        }
        return stop;
    }

    /**
     * Returns true unless "resultado" equals "OK" ignoring case, so "ok" passes. A missing key
     * also counts as an error.
     */
    private static boolean isErrorResult(JSONObject response) {
        boolean result;
        try {
            result = !"OK".equalsIgnoreCase(response.getString("resultado"));
        } catch (JSONException e) {
            Log.e("BusCoruna", "Se ha producido un error comprobando el resultado", e);
            result = true;
        }
        return result;
    }

    /**
     * Sends the func=0 arrivals query for the given stop code through fetchJson.
     */
    private static ApiResponse queryArrivals(BusDatabase database, int stopCode) {
        return fetchJson(database, database.getParameter("PROVIDER_QUERY"), buildArrivalsQuery(stopCode));
    }

}
