package eu.ixroto.buscoruna.model;

import java.util.List;

public class ServiceGroup extends Service2 {
  private List<Service2> services;

  /**
   * Placeholder for an empty result; services is left null.
   */
  public static ServiceGroup empty() {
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
}
