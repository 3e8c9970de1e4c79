/*
 * Pairs a color string with the heat threshold that findHeatLevel compares scaled scores against.
 */
package app.heatmap;

public class HeatLevel {
    private String color;
    private double heat;

    public HeatLevel(String color, double heat) {
        this.color = color;
        this.heat = heat;
    }

    public String getColor() {
        return this.color;
    }

    public double getHeat() {
        return this.heat;
    }
}
