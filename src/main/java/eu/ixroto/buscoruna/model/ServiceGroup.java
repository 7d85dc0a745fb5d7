/*
 * Groups the services of one line for the stop screen. It adds a bus number and an icon code, and
 * reuses Service2's line field for the provider's line code.
 */
package eu.ixroto.buscoruna.model;

import java.util.List;

public class ServiceGroup extends Service2 {
  private List<Service2> services;
  private String busNumber;
  private String lineCode;

  public static ServiceGroup empty() {
    // Builds a blank group with only the empty flag set; the fragment uses it as the single row
    // when a stop has no services.
    ServiceGroup group = new ServiceGroup();
    group.empty = true;
    return group;
  }

  public List<Service2> getServices() {
    return services;
  }

  public void setServices(List<Service2> services) {
    this.services = services;
  }

  public String getBusNumber() {
    return busNumber;
  }

  /**
   * Despite its name, this stores the value that getBusNumber returns.
   */
  public void setBus(String busNumber) {
    this.busNumber = busNumber;
  }

  /**
   * The line's ICONO code.
   */
  public String getLineCode() {
    return lineCode;
  }

  /**
   * Stores the value that getLineCode returns.
   */
  public void setIcon(String lineCode) {
    this.lineCode = lineCode;
  }

  /**
   * The provider's line code, kept in Service2's line.
   */
  public String getLineUrl() {
    return getLine();
  }
}
