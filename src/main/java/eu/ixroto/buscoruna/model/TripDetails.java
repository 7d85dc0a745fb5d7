package eu.ixroto.buscoruna.model;

import java.util.List;

public class TripDetails extends Trip {
	
	private Integer order;
	private String headsign;
	private boolean active;
	private List<String> schedule;
	
	/**
	 * Runs Trip(), so tripId is -1 and line and stop are null.
	 */
	public TripDetails() {
		
	}
	public String getHeadsign() {
		return headsign;
	}
	public Integer getOrder() {
		return order;
	}
	
	public List<String> getSchedule() {
		return schedule;
	}
	public boolean isActive() {
		return active;
	}
	public void setHeadsign(String headsign) {
		this.headsign = headsign;
	}
	public void setOrder(Integer order) {
		this.order = order;
	}
	public void setSchedule(List<String> schedule) {
		this.schedule = schedule;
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
	 * direction and travelTime go to Trip, which drops them; getOrder() stays null until setOrder
	 * is called.
	 */
	public TripDetails(int tripId, Stop stop, Line line, int direction, double travelTime) {
		super(tripId, stop, line, direction, travelTime);
	}
	public TripDetails(Stop origin) {
		super(origin);
	}
	
}
