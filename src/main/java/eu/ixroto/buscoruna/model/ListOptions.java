/*
 * Mutable settings for the stop list: how many nearby stops and favourites to show, whether each
 * section is on, the starting activity, and whether permissions were requested. Equality covers
 * only the four fields that shape the list.
 */
package eu.ixroto.buscoruna.model;

import java.util.Objects;

public class ListOptions {
  /**
   * Stays null until setInitActivity is called.
   */
  private String initActivity;
  /**
   * Defaults: two nearby stops and two favourites, both sections on, permissions not yet requested.
   */
  private int nearbyCount = 2, favoritesCount = 2;
  private boolean permissionsRequested = false, nearbyEnabled = true, favoritesEnabled = true;

  public String getInitActivity() {
    return initActivity;
  }

  public int getNearbyCount() {
    return nearbyCount;
  }

  public int getFavoritesCount() {
    return favoritesCount;
  }

  public boolean isPermissionsRequested() {
    return permissionsRequested;
  }

  public boolean isNearbyEnabled() {
    return nearbyEnabled;
  }

  /**
   * Compares only favoritesEnabled, nearbyEnabled, favoritesCount and nearbyCount, so options
   * differing only in initActivity or permissionsRequested are equal.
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
    return favoritesEnabled == that.favoritesEnabled && nearbyEnabled == that.nearbyEnabled && favoritesCount == that.favoritesCount && nearbyCount == that.nearbyCount;
  }

  @Override
  public int hashCode() {
    return Objects.hash(favoritesEnabled, nearbyEnabled, favoritesCount, nearbyCount);
  }

  public boolean isFavoritesEnabled() {
    return favoritesEnabled;
  }

  public void setInitActivity(String initActivity) {
    this.initActivity = initActivity;
  }

  public void setNearbyCount(int nearbyCount) {
    this.nearbyCount = nearbyCount;
  }

  public void setFavoritesCount(int favoritesCount) {
    this.favoritesCount = favoritesCount;
  }

  public void setPermissionsRequested(boolean permissionsRequested) {
    this.permissionsRequested = permissionsRequested;
  }

  public void setNearbyEnabled(boolean nearbyEnabled) {
    this.nearbyEnabled = nearbyEnabled;
  }

  public void setFavoritesEnabled(boolean favoritesEnabled) {
    this.favoritesEnabled = favoritesEnabled;
  }
}
