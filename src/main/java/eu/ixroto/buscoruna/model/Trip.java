/*
 * A serializable pairing of a stop with an optional line, passed to the trip screen under "tramo".
 * The no-argument constructor sets tripId to -1, and the stop-only constructor sets it to 0 and
 * leaves the line null.
 */
package eu.ixroto.buscoruna.model;

import java.io.Serializable;

public class Trip implements Serializable {
  final int tripId;
  protected Line line;
  protected Stop stop;

  public Trip() {
    tripId = -1;
  }

  public int getTripId() {
    return tripId;
  }

  public Line getLine() {
    return line;
  }

  public Stop getStop() {
    return stop;
  }

  /**
   * direction and travelTime are accepted but not stored.
   */
  public Trip(int tripId, Stop stop, Line line, int direction, double travelTime) {
    this.tripId = tripId;
    this.stop = stop;
    this.line = line;
  }

  /**
   * Leaves the line null. TripDetails.getTrip treats that as a stop favourite and returns null.
   */
  public Trip(Stop origin) {
    this.tripId = 0;
    this.stop = origin;
    this.line = null;
  }
}
