package eu.ixroto.buscoruna.model.route;

/**
 * Clase para almacenar información de intinerario de una línea de bus
 */
public class LineInfo implements Comparable<LineInfo> {

    /**
     * id de la línea
     */
    private final int lineId;

    /**
     * el índice de la parada que inicia en el intinerario
     */
    private final int startIndex;

    /**
     * el índice de la parada que finaliza en el intinerario
     */
    private final int endIndex;

    /**
     * Índice de la linea en el listado de líneas en la parada
     */
    private final int sequence;

    /**
     * Sentido de la linea
     */
    private final int direction;

    /**
     * nombre de la línea
     */
    private final String name;

    /**
     * Tiempo de caminar desde P_o hasta su parada
     */
    private double weightA;

    /**
     * Tiempo de caminar desde su parada hasta P_d
     */
    private double weightB;

    /**
     * Tiempo estimado de espera del autobus en P_o
     */
    private double weightC;

    public LineInfo(int lineId, int startIndex, int endIndex, int sequence, int direction, String name) {
        this.lineId = lineId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.sequence = sequence;
        this.direction = direction;
        this.name = name;
    }

    @Override
    public int compareTo(LineInfo option) {
        return Double.compare(weightA + weightB + weightC, option.weightA + option.weightB + option.weightC);
    }

    public String getName() {
        return name;
    }

    public int getDirection() {
        return direction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getLineId() {
        return lineId;
    }

    public int getSequence() {
        return sequence;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public double getWeightA() {
        return weightA;
    }

    public double getWeightC() {
        return weightC;
    }

    public double getWeightB() {
        return weightB;
    }

    public void setWeightA(double weightA) {
        this.weightA = weightA;
    }

    public void setWeightC(double weightC) {
        this.weightC = weightC;
    }

    public void setWeightB(double weightB) {
        this.weightB = weightB;
    }
}
