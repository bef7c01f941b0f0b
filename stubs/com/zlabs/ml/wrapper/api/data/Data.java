// Stand-in for the ML library's Data: the input of a training, update or query run.
package com.zlabs.ml.wrapper.api.data;

import java.util.List;

public abstract class Data {

    /** Labelled training rows ({label, text}) of a train or update run. */
    public abstract List<String[]> getRows(String outputColumn) throws java.io.IOException;

    /** Texts to classify in a query run. */
    public abstract List<String> getQueries();
}
