package eu.ixroto.buscoruna.model;

/**
 * A bus running on a line: the stop it was last seen at and the next stop of the line.
 */
public class BusArrival {
  private final String bus, lastStop, nextStop, time;
  private boolean outOfService = false;

  public BusArrival(String bus, String lastStop, String nextStop, String time) {
    this.bus = bus;
    this.lastStop = lastStop;
    this.nextStop = nextStop;
    this.time = time;
  }

  /**
   * The row shown when no bus runs on the line.
   */
  public static BusArrival placeholder() {
    BusArrival arrival = new BusArrival(null, null, null, null);
    arrival.outOfService = true;
    return arrival;
  }

  public boolean isOutOfService() {
    return outOfService;
  }

  public String getBusName() {
    return bus;
  }

  public String getLastStop() {
    return lastStop;
  }

  public String getNextStop() {
    return nextStop;
  }

  public String getTime() {
    return time;
  }

  /**
   * One row per bus: arrivals of the same bus are equal, whatever their stops.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BusArrival)) {
      return false;
    }
    String other = ((BusArrival) obj).bus;
    return bus == null ? other == null : bus.equals(other);
  }

  @Override
  public int hashCode() {
    return bus == null ? 0 : bus.hashCode();
  }
}
