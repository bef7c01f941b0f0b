// Stand-in for the ML library's fastText parameters: JSON settings; "outputCol" names the label
// column of a headed dataset.
package com.zlabs.ml.nlp.fasttext;

import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;

import org.json.JSONObject;

public class FasttextParameters extends AlgorithmParameters {

    private final JSONObject json;

    public FasttextParameters(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public String getOutputColumn() {
        return json.optString("outputCol", null);
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject(json.toString());
    }
}
