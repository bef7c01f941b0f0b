// Stand-in for the ML library's AlgorithmParameters: settings of one training or query run.
package com.zlabs.ml.wrapper.api.algorithm;

import org.json.JSONObject;

public abstract class AlgorithmParameters {

    /** The settings as JSON, stored with a trained model. */
    public abstract JSONObject toJSON();
}
