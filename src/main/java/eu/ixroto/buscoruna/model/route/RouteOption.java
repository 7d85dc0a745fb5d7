package eu.ixroto.buscoruna.model.route;

/**
 * Candidate point in a route search with an id, coordinates and a cost; options sort by ascending
 * cost and carry a score derived from that cost.
 */
public class RouteOption implements Comparable<RouteOption> {
    private final int id;
    private final double latitude, longitude;
    private double cost;
    private double score;

    /**
     * Leaves cost and score at 0 until setCost is called.
     */
    public RouteOption(int id, double latitude, double longitude) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    private void updateScore() {
        // score is cost divided by 70, so a cost of 140 gives 2.0; every cost change must go
        // through setCost to keep the two in step.
        score = cost / 70.0;
    }

    @Override
    public int compareTo(RouteOption ro2) {
        return Double.compare(this.cost, ro2.cost);
    }

    public double getCost() {
        return cost;
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getScore() {
        return score;
    }

    public void setCost(double cost) {
        this.cost = cost;
        updateScore();
    }

    public RouteOption(int id, double latitude, double longitude, double cost) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.cost = cost;
        updateScore();
    }
}
