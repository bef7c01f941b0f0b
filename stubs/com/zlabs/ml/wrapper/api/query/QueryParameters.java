// Stand-in for the ML library's QueryParameters: the model key and data of a query run.
package com.zlabs.ml.wrapper.api.query;

import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.data.Data;

public class QueryParameters {

    private final ModelKey modelKey;
    private final Data data;

    public QueryParameters(ModelKey modelKey, Data data) {
        this.modelKey = modelKey;
        this.data = data;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public Data getData() {
        return data;
    }
}
