/*
 * A mutable service entry: a line, a name, a destination, a stop and whole minutes. It is the base
 * of ServiceGroup, which adds the grouping.
 */
package eu.ixroto.buscoruna.model;

public class Service2 {
  /**
   * Package-private so that ServiceGroup.empty can set it. No setter exists, so an ordinary
   * instance always reports false.
   */
  boolean empty = false;
  private String line;
  private String name;
  private String destination;
  private Stop stop;
  /**
   * Whole minutes, unlike the double minutes held by Arrival.
   */
  private int minutes = 0;

  public String getDestination() {
    return destination;
  }

  public String getLine() {
    return line;
  }

  public String getName() {
    return name;
  }

  public Stop getStop() {
    return stop;
  }

  public int getMinutes() {
    return minutes;
  }

  public boolean isEmpty() {
    return empty;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public void setLine(String line) {
    this.line = line;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setStop(Stop stop) {
    this.stop = stop;
  }

  public void setMinutes(int minutes) {
    this.minutes = minutes;
  }
}
