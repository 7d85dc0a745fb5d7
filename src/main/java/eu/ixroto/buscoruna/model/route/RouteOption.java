package eu.ixroto.buscoruna.model.route;

public class RouteOption implements Comparable<RouteOption> {
    private final int id;
    private final double walkToStart, walkFromEnd;
    private double cost;
    private double score;

    public RouteOption(int id, double walkToStart, double walkFromEnd) {
        this.id = id;
        this.walkToStart = walkToStart;
        this.walkFromEnd = walkFromEnd;
    }

    private void updateScore() {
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

    public double getWalkToStart() {
        return walkToStart;
    }

    public double getWalkFromEnd() {
        return walkFromEnd;
    }

    public double getScore() {
        return score;
    }

    public void setCost(double cost) {
        this.cost = cost;
        updateScore();
    }

    public RouteOption(int id, double walkToStart, double walkFromEnd, double cost) {
        this.id = id;
        this.walkToStart = walkToStart;
        this.walkFromEnd = walkFromEnd;
        this.cost = cost;
        updateScore();
    }
}
