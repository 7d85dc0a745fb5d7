package eu.ixroto.buscoruna.model.route;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable holder for a list of route legs, so the whole list can travel as one intent extra.
 */
public class RouteResult implements Serializable {
    private final List<RouteLeg> routes;

    public RouteResult(List<RouteLeg> routes) {
        this.routes = routes;
    }

    public List<RouteLeg> getRoutes() {
        return routes;
    }
}
