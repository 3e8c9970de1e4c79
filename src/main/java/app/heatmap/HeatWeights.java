/*
 * Holds the scoring parameters HeatMapTask applies to each busy site. These are four count
 * weights, an overall factor, a math mode for optional log compression, two deltas, and an ordered
 * list of heat levels. The no-argument constructor keeps zeros, an empty math string and no
 * levels. The JSON constructor reads every value from a response and throws on any missing key,
 * which makes the task fall back to the defaults.
 */
package app.heatmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatWeights {
    /**
     * Left at 0.0 by the default constructor, which makes every weighted score 0 before clamping.
     */
    private double factor;
    private int deltaX = 0;
    private int deltaY = 0;
    private ArrayList heatLevels = new ArrayList();
    private double weekSuccessWeight = 0.0d;
    private double weekFailWeight = 0.0d;
    private double nowSuccessWeight = 0.0d;
    private double nowFailWeight = 0.0d;
    private String math = "";

    public HeatWeights() {
    }

    public ArrayList getHeatLevels() {
        return this.heatLevels;
    }

    public int getDeltaX() {
        return this.deltaX;
    }

    public int getDeltaY() {
        return this.deltaY;
    }

    public double getFactor() {
        return this.factor;
    }

    public String getMath() {
        return this.math;
    }

    public double getNowFailWeight() {
        return this.nowFailWeight;
    }

    public double getNowSuccessWeight() {
        return this.nowSuccessWeight;
    }

    public double getWeekFailWeight() {
        return this.weekFailWeight;
    }

    public double getWeekSuccessWeight() {
        return this.weekSuccessWeight;
    }

    /**
     * The weights, factor and math come from the nested weight object, while deltax and deltay are
     * read from the top level of the response.
     */
    public HeatWeights(JSONObject response) throws JSONException {
        JSONObject weight = response.getJSONObject("weight");
        JSONArray heatLevelArray = weight.getJSONArray("heat_level");
        this.weekSuccessWeight = weight.getJSONObject("week").getDouble("success");
        this.weekFailWeight = weight.getJSONObject("week").getDouble("fail");
        this.nowSuccessWeight = weight.getJSONObject("now").getDouble("success");
        this.nowFailWeight = weight.getJSONObject("now").getDouble("fail");
        this.factor = weight.getDouble("factor");
        this.math = weight.getString("math");
        this.deltaX = response.getInt("deltax");
        this.deltaY = response.getInt("deltay");
        // Levels keep the response order, which findHeatLevel scans from first to last, so
        // thresholds are expected in ascending order.
        for (int i = 0; i < heatLevelArray.length(); i++) {
            String color = heatLevelArray.getJSONObject(i).getString("color");
            double heat = heatLevelArray.getJSONObject(i).getDouble("heat");
            this.heatLevels.add(new HeatLevel(color, heat));
        }
    }
}
