// Stand-in for the ML library's WVCS-NLP parameters: how many nearest neighbours vote, the largest
// distance (1 - cosine similarity) a neighbour may have, and the use-case name.
package com.zlabs.ml.algo.clustering.wvcsnlp;

import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;

import org.json.JSONObject;

public class WVCSNLPParameters extends AlgorithmParameters {

    private int nearestNeighbours = 3;
    private double distanceThreshold = 1.0;
    private String usecaseName = "default";

    public void setNearestNeighbours(Integer nearestNeighbours) {
        this.nearestNeighbours = Math.max(1, nearestNeighbours);
    }

    public void setDistanceThreshold(double distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    public void setUsecaseName(String usecaseName) {
        this.usecaseName = usecaseName;
    }

    public int getNearestNeighbours() {
        return nearestNeighbours;
    }

    public double getDistanceThreshold() {
        return distanceThreshold;
    }

    public String getUsecaseName() {
        return usecaseName;
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject().put("nearestNeighbours", nearestNeighbours).put("distanceThreshold", distanceThreshold).put("usecaseName", usecaseName);
    }
}
