package eu.ixroto.buscoruna.model.route;

/**
 * Clase para almacenar información de intinerario de una línea de bus
 */
public class LineInfo implements Comparable<LineInfo> {

    /**
     * id de la parada que inicia en el intinerario
     */
    private final int originStopId;

    /**
     * id de la parada que finaliza en el intinerario
     */
    private final int destinationStopId;

    /**
     * id del tramo de la línea en la parada que inicia
     */
    private final int originSegmentId;

    /**
     * id del tramo de la línea en la parada que finaliza
     */
    private final int destinationSegmentId;

    /**
     * id de la línea
     */
    private final int lineId;

    /**
     * nombre de la línea
     */
    private final String name;

    /**
     * Tiempo de viaje en autobús entre las dos paradas
     */
    private double rideTime;

    /**
     * Tiempo de caminar desde P_o hasta su parada
     */
    private double walkBefore;

    /**
     * Tiempo de caminar desde su parada hasta P_d
     */
    private double walkAfter;

    public LineInfo(int originStopId, int destinationStopId, int originSegmentId, int destinationSegmentId, int lineId, String name) {
        this.originStopId = originStopId;
        this.destinationStopId = destinationStopId;
        this.originSegmentId = originSegmentId;
        this.destinationSegmentId = destinationSegmentId;
        this.lineId = lineId;
        this.name = name;
    }

    @Override
    public int compareTo(LineInfo option) {
        return Double.compare(rideTime + walkBefore + walkAfter, option.rideTime + option.walkBefore + option.walkAfter);
    }

    public String getName() {
        return name;
    }

    public int getLineId() {
        return lineId;
    }

    public int getDestinationStopId() {
        return destinationStopId;
    }

    public int getOriginStopId() {
        return originStopId;
    }

    public int getDestinationSegmentId() {
        return destinationSegmentId;
    }

    public int getOriginSegmentId() {
        return originSegmentId;
    }

    public double getRideTime() {
        return rideTime;
    }

    public double getWalkAfter() {
        return walkAfter;
    }

    public double getWalkBefore() {
        return walkBefore;
    }

    public void setRideTime(double rideTime) {
        this.rideTime = rideTime;
    }

    public void setWalkAfter(double walkAfter) {
        this.walkAfter = walkAfter;
    }

    public void setWalkBefore(double walkBefore) {
        this.walkBefore = walkBefore;
    }
}
