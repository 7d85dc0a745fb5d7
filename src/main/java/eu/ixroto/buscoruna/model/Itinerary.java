/*
 * A mutable pair of origin and destination stops. Both stay null until their setters are called.
 */
package eu.ixroto.buscoruna.model;

public class Itinerary {
  Stop origin;
  Stop destination;

  public Stop getOrigin() {
    return origin;
  }

  public Stop getDestination() {
    return destination;
  }

  public void setOrigin(Stop origin) {
    this.origin = origin;
  }

  public void setDestination(Stop destination) {
    this.destination = destination;
  }

  // The position is not stored.
  public void setPosition(Integer position) {
  }
}
