/*
 * Finds direct bus connections between two map points from the local bus database. Stops served by
 * some segment are loaded, and those within a walking radius of each point are kept. A self-join
 * on TRAMO then finds lines that serve both a start stop and an end stop. Each connection gets
 * walk times from the stop lists and a ride time summed from segment times. The connections are
 * sorted, reduced to one per line name and cut to the requested count. The public method widens
 * the radius step by step and builds RouteLeg objects from the results.
 */
package eu.ixroto.buscoruna;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.map.StopPoint;
import eu.ixroto.buscoruna.model.route.LineInfo;
import eu.ixroto.buscoruna.model.route.RouteLeg;
import eu.ixroto.buscoruna.model.route.RouteOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppRepository extends BusDatabase {

    public AppRepository(final Context context) {
        super(context);
    }

    /**
     * Only line names are compared, so legs on the same line with different stops count as
     * duplicates.
     */
    private boolean containsLine(List<LineInfo> lines, LineInfo find) {
        for (LineInfo line : lines) {
            if (line.getName().equals(find.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns one LineInfo per pair of segments on the same line, one at the start stop and one at
     * any end stop, or null when there are no such rows. Walk before comes from the start stop's
     * score and walk after from the matching end stop's score.
     */
    private List<LineInfo> findConnections(final RouteOption startStop, final List<RouteOption> endStops) {
        //self join on TRAMO to get the lines passing through this stop and one of the given stops
        String q = "select t.PARADA_TRAMO, t2.PARADA_TRAMO, t.ID_TRAMO, t2.ID_TRAMO, t.LINEA_TRAMO, l.CODIGO from TRAMO t "
                + "inner join TRAMO t2 on t2.LINEA_TRAMO = t.LINEA_TRAMO  "
                + "inner join LINEA l on l.ID_LINEA = t.LINEA_TRAMO "
                + "where t.LINEA_TRAMO != 22 and t.PARADA_TRAMO = "
                + startStop.getId()
                + " and t2.PARADA_TRAMO != "
                + startStop.getId()
                + " and t2.PARADA_TRAMO in "
                + buildStopIdList(endStops);

        Cursor c = this.db.rawQuery(q, null);

        if (c == null) {
            return null;
        }

        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        List<LineInfo> result = new ArrayList<LineInfo>();

        do {
            LineInfo leg = new LineInfo(
                    c.getInt(0),
                    c.getInt(1),
                    c.getInt(2),
                    c.getInt(3),
                    c.getInt(4),
                    c.getString(5)
            );

            leg.setWalkBefore(startStop.getScore());
            // The destination id is always among endStops, because the query restricts t2 to their
            // ids, so findWalkTime finds it.
            leg.setWalkAfter(findWalkTime(endStops, leg.getDestinationStopId()));

            result.add(leg);
        } while (c.moveToNext());

        c.close();

        return result;
    }

    /**
     * Returns null when no PARADA row has this id.
     */
    private StopPoint loadStop(int id) {
        StopPoint resultado = null;

        Cursor c = this.db.query(
                "PARADA",
                new String[]{
                        "ID_PARADA",
                        "DESC_PARADA",
                        "DESC_ALTERNATIVA_PARADA",
                        "DESC_GALLEGO",
                        "LATITUD",
                        "LONGITUD"
                },
                "ID_PARADA = " + id,
                null,
                null,
                null,
                null
        );

        if (c == null) {
            return null;
        }

        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        double lat = c.getDouble(c.getColumnIndexOrThrow("LATITUD"));
        double lng = c.getDouble(c.getColumnIndexOrThrow("LONGITUD"));

        resultado = new StopPoint(
                this.readStop(c),
                lat,
                lng,
                null
        );

        c.close();

        return resultado;
    }

    /**
     * Writes each option's distance in metres into its cost, then sorts the shared list in place.
     * Options within distance are copied into a new list. The copies matter because findRoutes
     * calls this twice on the same list, and the second call overwrites every cost and reorders
     * it.
     */
    private List<RouteOption> nearbyStops(final LatLng center, final double distance, final List<RouteOption> options) {
        List<RouteOption> result = new ArrayList<RouteOption>();

        for (RouteOption parada : options) {
            float[] disR = new float[1];
            Location.distanceBetween(center.latitude, center.longitude, parada.getLatitude(), parada.getLongitude(), disR);

            parada.setCost(disR[0]);
        }

        Collections.sort(options);

        // The break relies on the sort giving ascending cost, so each later option is farther
        // away.
        for (RouteOption option : options) {
            if (option.getCost() > distance) {
                break;
            }

            result.add(new RouteOption(option.getId(), option.getLatitude(), option.getLongitude(), option.getCost()));
        }

        return result;
    }

    private List<RouteOption> loadAllStops() {
        // Only stops that appear in some TRAMO segment and have non-zero coordinates are routable.
        // DISTINCT folds a stop served by several segments into one row.
        Cursor c = this.db.rawQuery("SELECT DISTINCT ID_PARADA, LATITUD, LONGITUD FROM PARADA INNER JOIN TRAMO ON ID_PARADA = PARADA_TRAMO and LATITUD != 0.0 AND LONGITUD != 0.0", null);

        if (c == null) {
            return null;
        }

        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        List<RouteOption> list = new ArrayList<RouteOption>();

        int posicionId = c.getColumnIndexOrThrow("ID_PARADA");
        int posicionLat = c.getColumnIndexOrThrow("LATITUD");
        int posicionLng = c.getColumnIndexOrThrow("LONGITUD");

        do {
            list.add(new RouteOption(
                    c.getInt(posicionId), c.getDouble(posicionLat), c.getDouble(posicionLng)));
        } while (c.moveToNext());

        c.close();
        return list;
    }

    /**
     * Keeps the first leg seen for each line name in input order. findRoutes sorts first, so each
     * line keeps its earliest leg in sort order.
     */
    private List<LineInfo> removeDuplicateLegs(List<LineInfo> options) {
        List<LineInfo> result = new ArrayList<LineInfo>();

        for (LineInfo leg : options) {
            if (!this.containsLine(result, leg)) {
                result.add(leg);
            }
        }

        return result;
    }

    /**
     * Returns null when no stops load or when either point has no stop within
     * maxStopDistancesForBestRoutes metres. Otherwise it returns at most maxResults legs, which
     * may be empty.
     */
    private List<LineInfo> findRoutes(LatLng start, LatLng end, int maxResults, double maxStopDistancesForBestRoutes) {
        List<RouteOption> options = this.loadAllStops();

        if (options == null) {
            return null;
        }

        List<RouteOption> nearbyStartStops = this.nearbyStops(start, maxStopDistancesForBestRoutes, options);
        List<RouteOption> nearbyEndStops = this.nearbyStops(end, maxStopDistancesForBestRoutes, options);

        if (nearbyStartStops == null || nearbyStartStops.isEmpty() || nearbyEndStops == null || nearbyEndStops.isEmpty()) {
            return null;
        }

        List<LineInfo> list = new ArrayList<LineInfo>();

        for (RouteOption parada : nearbyStartStops) {
            List<LineInfo> legs = this.findConnections(parada, nearbyEndStops);

            if (legs == null || legs.isEmpty()) {
                continue;
            }

            for (LineInfo l : legs) {
                this.loadTravelTime(l);
            }

            list.addAll(legs);
        }

        //sort the connections
        Collections.sort(list);

        list = this.removeDuplicateLegs(list);

        // Clamping keeps subList in range: asking for 5 when 3 unique legs remain returns all 3.
        if (maxResults >= list.size()) {
            maxResults = list.size();
        }

        return list.subList(0, maxResults);
    }

    private double findWalkTime(final List<RouteOption> stops, int stopId) {
        for (RouteOption parada : stops) {
            if (parada.getId() == stopId) {
                return parada.getScore();
            }
        }

        return 0.0;
    }

    /**
     * Segment ids run in order along a line, and the sum covers the origin segment up to but not
     * including the destination. Origin 10 and destination 14 sums segments 10 to 13. Origin 14
     * and destination 3 wraps round and sums 14 and above plus those below 3. No rows gives a ride
     * time of 0, and a null cursor leaves it unset.
     */
    private void loadTravelTime(LineInfo conexion) {
        String where = "";
        int origin = conexion.getOriginSegmentId();
        int destination = conexion.getDestinationSegmentId();

        if (origin <= destination) {
            where = "ID_TRAMO >= " + origin + " AND ID_TRAMO < "
                    + destination + " AND LINEA_TRAMO = "
                    + conexion.getLineId();
        } else {
            where = "(ID_TRAMO >= " + origin + " OR ID_TRAMO < "
                    + destination + ") AND LINEA_TRAMO = "
                    + conexion.getLineId();
        }

        Cursor c = this.queryTable(
                "TRAMO",
                new String[]{
                        "ID_TRAMO",
                        "TIEMPO"
                }, where);

        if (c == null) {
            return;
        }

        double tiempo = 0;

        if (c.moveToFirst()) {
            int posicionTiempo = c.getColumnIndexOrThrow("TIEMPO");

            do {
                tiempo += c.getDouble(posicionTiempo);
            } while (c.moveToNext());

            c.close();
        } else {
            c.close();
        }

        conexion.setRideTime(tiempo);
    }

    /**
     * Ids 5 and 9 give ",5,9", then ",5,9)", and dropping the leading comma yields "(5,9)".
     * findRoutes ensures the list is non-empty before this is called.
     */
    private String buildStopIdList(List<RouteOption> paradas) {
        StringBuilder lista = new StringBuilder();

        for (RouteOption i : paradas) {
            lista.append(',').append(i.getId());
        }

        return "(" + lista.append(')').substring(1);
    }

    /**
     * Tries radii of 400, 600 and then 800 metres, stopping at the first that yields any
     * connection, and returns null if none does. Each connection's stops and line are then loaded
     * in the same order.
     */
    public List<RouteLeg> findRoutesBetween(LatLng start, LatLng end, int maxResults) {
        List<LineInfo> lineas = this.findRoutes(start, end, maxResults, 400.0);

        if (lineas == null || lineas.isEmpty()) {
            lineas = this.findRoutes(start, end, maxResults, 600.0);

            if (lineas == null || lineas.isEmpty()) {
                lineas = this.findRoutes(start, end, maxResults, 800.0);

                if (lineas == null || lineas.isEmpty()) {
                    return null;
                }
            }
        }

        List<RouteLeg> result = new ArrayList<RouteLeg>();

        for (LineInfo conn : lineas) {
            StopPoint origin = this.loadStop(conn.getOriginStopId());
            StopPoint to = this.loadStop(conn.getDestinationStopId());
            Line line = this.getLine(conn.getLineId());

            result.add(new RouteLeg(origin, to, line, conn.getWalkBefore(), conn.getRideTime(), conn.getWalkAfter()));
        }

        return result;
    }
}
