// Stand-in for the ML library's WVCS data: JSON naming the run's input. Keys: "method"
// (Method), "trainFile" / "updateFile" (labelled text file, see SimpleTextData) and "queryList"
// (a JSON array, or its text, of strings to classify).
package com.zlabs.ml.algo.clustering.WVCS;

import com.zlabs.ml.wrapper.api.data.Data;
import com.zlabs.ml.wrapper.api.data.SimpleTextData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCSData extends Data {

    private final JSONObject json;

    public WVCSData(JSONObject json) {
        this.json = json;
    }

    @Override
    public List<String[]> getRows(String outputColumn) throws IOException {
        String path = json.has("updateFile") ? json.getString("updateFile") : json.optString("trainFile", null);
        if (path == null) {
            throw new IOException("No trainFile or updateFile given");
        }
        return SimpleTextData.readRows(new File(path), outputColumn);
    }

    @Override
    public List<String> getQueries() {
        List<String> queries = new ArrayList<>();
        Object list = json.opt("queryList");
        JSONArray array = list instanceof JSONArray ? (JSONArray) list : list == null ? new JSONArray() : new JSONArray(list.toString());
        for (int i = 0; i < array.length(); i++) {
            queries.add(array.getString(i));
        }
        return queries;
    }
}
