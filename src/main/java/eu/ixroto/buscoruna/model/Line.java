/*
 * An immutable record of a bus line: its number, names, end points, url and icon. It is
 * serializable because a Trip holds a Line and a Trip is passed in fragment arguments.
 */
package eu.ixroto.buscoruna.model;

import java.io.Serializable;

public class Line implements Serializable {
  private final int number;
  private final String shortName, longName, origin, destination, url, icon;

  public Line(int number, String shortName, String longName, String origin, String destination, String url, String icon) {
    this.number = number;
    this.shortName = shortName;
    this.longName = longName;
    this.origin = origin;
    this.destination = destination;
    this.url = url;
    this.icon = icon;
  }

  public String getShortName() {
    return shortName;
  }

  public String getLongName() {
    return longName;
  }

  public String getDestination() {
    return destination;
  }

  public String getOrigin() {
    return origin;
  }

  public String getIcon() {
    return icon;
  }

  public int getNumber() {
    return number;
  }

  public String getUrl() {
    return url;
  }
}
