/*
 * Holds the parsed sites and the weights used to score them. Each result is stamped with its
 * creation time and a random UUID, which HeatMapRequester uses as its id and to measure its
 * one-minute window.
 */
package app.heatmap;

import java.util.ArrayList;
import java.util.UUID;

public class HeatMapResult {
    private ArrayList sites;
    private long timestamp;
    private String uuid;
    private HeatWeights weights;

    public HeatMapResult(ArrayList sites, HeatWeights heatWeights) {
        this.sites = sites;
        this.weights = heatWeights;
        this.timestamp = System.currentTimeMillis();
        this.uuid = UUID.randomUUID().toString();
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public ArrayList getSites() {
        return this.sites;
    }

    public HeatWeights getWeights() {
        return this.weights;
    }

    public String getId() {
        return this.uuid;
    }
}
