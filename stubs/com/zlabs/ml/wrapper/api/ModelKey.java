// Stand-in for the ML library's ModelKey: algorithm, owner key and (for an existing model) its id.
package com.zlabs.ml.wrapper.api;

import com.zlabs.ml.wrapper.api.algorithm.Algorithm;

public class ModelKey {

    private final Algorithm algorithm;
    private final String ownerKey;
    private final String modelId;

    public ModelKey(Algorithm algorithm) {
        this(algorithm, null, null);
    }

    public ModelKey(Algorithm algorithm, String ownerKey) {
        this(algorithm, ownerKey, null);
    }

    public ModelKey(Algorithm algorithm, String ownerKey, String modelId) {
        this.algorithm = algorithm;
        this.ownerKey = ownerKey;
        this.modelId = modelId;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getOwnerKey() {
        return ownerKey;
    }

    public String getModelId() {
        return modelId;
    }
}
