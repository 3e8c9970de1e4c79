package app.heatmap;

public class HeatLevel {
    private String color;
    private double heat;

    /**
     * heat is the upper threshold for this level, as used by HeatMapTask.findHeatLevel.
     */
    public HeatLevel(String str, double d) {
        this.color = str;
        this.heat = d;
    }

    public String getColor() {
        return this.color;
    }

    public double getHeat() {
        return this.heat;
    }
}
