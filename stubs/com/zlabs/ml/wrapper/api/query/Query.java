// Stand-in for the ML library's Query: labels texts with a trained model (see TextModel).
package com.zlabs.ml.wrapper.api.query;

import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.TextModel;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.zlabs.ml.wrapper.exception.MLException;

import org.json.JSONArray;

public class Query {

    private final Algorithm algorithm;

    private Query(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public static Query getQuery(Algorithm algorithm) {
        return new Query(algorithm);
    }

    public Result query(QueryParameters params, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        TextModel model = TextModel.load(params.getModelKey().getModelId());
        if (!model.getAlgorithm().equals(algorithm.getName())) {
            throw new MLException("Model " + model.getModelId() + " was trained with " + model.getAlgorithm());
        }
        JSONArray out = new JSONArray();
        for (String text : params.getData().getQueries()) {
            out.put(model.predict(text, algorithmParams.toJSON()));
        }
        return new Result(out);
    }

    /** Per query text: {"Query", "Result" (label or "UNKNOWN"), "Confidence"}. */
    public static class Result {

        private final JSONArray predictions;

        Result(JSONArray predictions) {
            this.predictions = predictions;
        }

        public JSONArray toJSON() {
            return predictions;
        }
    }
}
