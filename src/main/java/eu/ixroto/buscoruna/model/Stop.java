/*
 * An immutable bus stop, identified by its numeric code. It is serializable so it can travel in
 * fragment arguments under "parada" and inside a Trip.
 */
package eu.ixroto.buscoruna.model;

import java.io.Serializable;

public class Stop implements Serializable {
  private final String address;
  private final String name;
  private final int code;
  private final boolean underWorks;

  /**
   * underWorks is false with this constructor.
   */
  public Stop(int code, String address, String name) {
    this.code = code;
    this.address = address;
    this.name = name;
    this.underWorks = false;
  }

  public Stop(int code, String address, String name, boolean underWorks) {
    this.code = code;
    this.address = address;
    this.name = name;
    this.underWorks = underWorks;
  }

  public int getCode() {
    return code;
  }

  public String getFormattedCode() {
    // Pads the code with leading zeros to at least three digits: 7 becomes "007", 42 becomes
    // "042", and 1234 stays "1234".
    StringBuilder c = new StringBuilder(String.valueOf(code));
    while (c.length() < 3) {
      c.insert(0, "0");
    }
    return c.toString();
  }

  public String getAddress() {
    return address;
  }

  public String getName() {
    return name;
  }

  public boolean isUnderWorks() {
    return underWorks;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality uses only the code, so two stops with the same code but different names are equal.
    // The argument is cast without a type check.
    return code == ((Stop)obj).code;
  }

  @Override
  public int hashCode() {
    // Returns the code itself, which matches the code-only equals.
    return code;
  }

  @Override
  public String toString() {
    // For example, code 7 and name "Plaza" give "007 - Plaza".
    return getFormattedCode() + " - " + name;
  }
}
