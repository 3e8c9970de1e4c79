/*
 * Pairs a heat value with the color string drawn for it.
 */
package app.galneno;

public class HeatLevel {
    public String color;
    public int heat;

    HeatLevel(String color, int heat) {
        this.color = color;
        this.heat = heat;
    }
}
