/*
 * A single arrival entry for the trip screen: a label, an optional stop and a time in minutes. A
 * placeholder instance stands for "no arrivals", so the list still has a row to show.
 */
package eu.ixroto.buscoruna.model;

public class Arrival implements Comparable<Arrival> {
  private final double sortKey;
  private Stop stop;
  private String label;
  private double minutes;
  private boolean placeholder = false;

  public static Arrival empty() {
    return new Arrival();
  }

  private Arrival() {
    this.placeholder = true;
    this.sortKey = 0;
    this.minutes = 0;
  }

  public Arrival(String label) {
    this.label = label;
    this.sortKey = 0;
    this.minutes = 0;
  }

  /**
   * Rounds the difference of the sort keys to the nearest int. Both constructors set sortKey to 0,
   * so any two arrivals built here compare equal.
   */
  @Override
  public int compareTo(Arrival other) {
    return Double.valueOf(Math.rint(sortKey - other.sortKey)).intValue();
  }

  public String getLabel() {
    return label;
  }

  public Stop getStop() {
    return stop;
  }

  public double getMinutes() {
    return minutes;
  }

  /**
   * Math.rint rounds halves to the even neighbour: 2.5 minutes becomes 2, and 3.5 becomes 4.
   */
  public int getRoundedMinutes() {
    return Double.valueOf(Math.rint(minutes)).intValue();
  }

  public boolean isPlaceholder() {
    return placeholder;
  }

  public void setStop(Stop stop) {
    this.stop = stop;
  }

  public void setMinutes(double minutes) {
    this.minutes = minutes;
  }
}
