package eu.ixroto.buscoruna.model;

import java.util.List;

public class TripDetails extends Trip {
	
	private Integer favoriteId;
	private String name;
	private boolean active;
	private List<String> lineIcons;
	
	/**
	 * Runs Trip(), so tripId is -1 and line and stop are null.
	 */
	public TripDetails() {
		
	}
	public String getName() {
		return name;
	}
	public Integer getFavoriteId() {
		return favoriteId;
	}
	
	public List<String> getLineIcons() {
		return lineIcons;
	}
	public boolean isActive() {
		return active;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setFavoriteId(Integer favoriteId) {
		this.favoriteId = favoriteId;
	}
	public void setLineIcons(List<String> lineIcons) {
		this.lineIcons = lineIcons;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	/**
	 * Non-null only for a favourite with a line (a segment); a stop favourite has none.
	 */
	public Trip getTrip() {
		return line != null ? this : null;
	}
	/**
	 * direction and travelTime go to Trip, which drops them; getFavoriteId() stays null until
	 * setFavoriteId is called.
	 */
	public TripDetails(int tripId, Stop stop, Line line, int direction, double travelTime) {
		super(tripId, stop, line, direction, travelTime);
	}
	public TripDetails(Stop origin) {
		super(origin);
	}
	
}
