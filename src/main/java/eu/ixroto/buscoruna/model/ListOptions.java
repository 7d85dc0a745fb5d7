package eu.ixroto.buscoruna.model;

import java.util.Objects;

public class ListOptions {
  private String label;
  /**
   * Defaults: two per page, at most two items, not compact, enabled and active.
   */
  private int pageSize = 2, maxItems = 2;
  private boolean compact = false, enabled = true, active = true;

  public String getLabel() {
    return label;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getMaxItems() {
    return maxItems;
  }

  public boolean isCompact() {
    return compact;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Compares only active, enabled, maxItems and pageSize, so options differing only in label or
   * compact are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || ListOptions.class != obj.getClass()) {
      return false;
    }
    ListOptions that = (ListOptions) obj;
    return active == that.active && enabled == that.enabled && maxItems == that.maxItems && pageSize == that.pageSize;
  }

  @Override
  public int hashCode() {
    return Objects.hash(active, enabled, maxItems, pageSize);
  }

  public boolean isActive() {
    return active;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public void setMaxItems(int maxItems) {
    this.maxItems = maxItems;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
}
