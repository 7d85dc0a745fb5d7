/*
 * One leg of a computed route: origin and destination stop points, the line taken and three times,
 * namely the walk to the stop, the bus ride and the walk afterwards. It is serializable so that a
 * list of legs can be sent inside a RouteResult.
 */
package eu.ixroto.buscoruna.model.route;

import eu.ixroto.buscoruna.model.Line;
import eu.ixroto.buscoruna.model.map.StopPoint;

import java.io.Serializable;

public class RouteLeg implements Serializable {
    private final StopPoint origin, destination;
    private final Line line;
    private final double walkBefore, rideTime, walkAfter;

    public RouteLeg(StopPoint origin, StopPoint destination, Line line, double walkBefore, double rideTime, double walkAfter) {
        this.origin = origin;
        this.destination = destination;
        this.line = line;
        this.walkBefore = walkBefore;
        this.rideTime = rideTime;
        this.walkAfter = walkAfter;
    }

    /**
     * Time from boarding onwards: with walkBefore 3, rideTime 10 and walkAfter 2 this gives 12,
     * and getTotalTime gives 15.
     */
    public double getRideAndWalkTime() {
        return rideTime + walkAfter;
    }

    public double getTotalTime() {
        return walkBefore + rideTime + walkAfter;
    }

    /**
     * Time before boarding; with getTimeAfter it makes up getTotalTime.
     */
    public double getTimeBefore() {
        return walkBefore;
    }

    public double getTimeAfter() {
        return getRideAndWalkTime();
    }

    public Line getLine() {
        return line;
    }

    public StopPoint getDestination() {
        return destination;
    }

    public StopPoint getOrigin() {
        return origin;
    }
}
