// Part of the ML library stand-in: a trained text model kept as JSON in
// <MLConf home>/output/<modelId>/model.json (its labelled rows, algorithm and settings).
// "wvcsnlp" predicts by majority vote of the nearest rows (cosine similarity of word counts);
// "fasttext" by word frequencies per label (naive Bayes with add-one smoothing).
package com.zlabs.ml.wrapper.api;

import com.zlabs.ml.wrapper.conf.MLConf;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextModel {

    private final String modelId;
    private final String algorithm;
    private final JSONObject settings;
    private final List<String[]> rows;

    private TextModel(String modelId, String algorithm, JSONObject settings, List<String[]> rows) {
        this.modelId = modelId;
        this.algorithm = algorithm;
        this.settings = settings;
        this.rows = rows;
    }

    public static TextModel create(String algorithm, JSONObject settings, List<String[]> rows) {
        return new TextModel(algorithm + "_" + UUID.randomUUID().toString().replace("-", ""), algorithm, settings, new ArrayList<>(rows));
    }

    public static File modelDir(String modelId) {
        return new File(new File(MLConf.getHome(), "output"), modelId);
    }

    public static TextModel load(String modelId) throws MLException {
        if (modelId == null || modelId.isEmpty()) {
            throw new MLException("No model id given");
        }
        File file = new File(modelDir(modelId), "model.json");
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            List<String[]> rows = new ArrayList<>();
            JSONArray array = json.getJSONArray("rows");
            for (int i = 0; i < array.length(); i++) {
                rows.add(new String[]{array.getJSONArray(i).getString(0), array.getJSONArray(i).getString(1)});
            }
            return new TextModel(modelId, json.getString("algorithm"), json.getJSONObject("settings"), rows);
        } catch (IOException e) {
            throw new MLException("Model " + modelId + " not found", e);
        }
    }

    public void save() throws MLException {
        File dir = modelDir(modelId);
        JSONArray array = new JSONArray();
        for (String[] row : rows) {
            array.put(new JSONArray().put(row[0]).put(row[1]));
        }
        JSONObject json = new JSONObject().put("algorithm", algorithm).put("settings", settings).put("rows", array);
        try {
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, "model.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MLException("Cannot save model " + modelId, e);
        }
    }

    public String getModelId() {
        return modelId;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int size() {
        return rows.size();
    }

    public void addRows(List<String[]> more) {
        rows.addAll(more);
    }

    /** Share of the model's own rows that it labels correctly. */
    public double accuracy(JSONObject querySettings) {
        if (rows.isEmpty()) {
            return 0;
        }
        int right = 0;
        for (String[] row : rows) {
            if (row[0].equals(predict(row[1], querySettings).optString("Result"))) {
                right++;
            }
        }
        return (double) right / rows.size();
    }

    /** {"Query", "Result" (label or "UNKNOWN"), "Confidence"}. */
    public JSONObject predict(String text, JSONObject querySettings) {
        JSONObject s = new JSONObject(settings.toString());
        for (String key : querySettings.keySet()) {
            s.put(key, querySettings.get(key));
        }
        Map<String, Integer> words = words(text);
        String label = null;
        double confidence = 0;
        if ("fasttext".equals(algorithm)) {
            Map<String, Map<String, Integer>> counts = new HashMap<>();
            Map<String, Integer> totals = new HashMap<>();
            Map<String, Integer> docs = new HashMap<>();
            java.util.Set<String> vocabulary = new java.util.HashSet<>();
            for (String[] row : rows) {
                Map<String, Integer> c = counts.computeIfAbsent(row[0], k -> new HashMap<>());
                docs.merge(row[0], 1, Integer::sum);
                for (Map.Entry<String, Integer> w : words(row[1]).entrySet()) {
                    c.merge(w.getKey(), w.getValue(), Integer::sum);
                    totals.merge(row[0], w.getValue(), Integer::sum);
                    vocabulary.add(w.getKey());
                }
            }
            Map<String, Double> logP = new HashMap<>();
            for (String l : counts.keySet()) {
                double lp = Math.log((double) docs.get(l) / rows.size());
                for (Map.Entry<String, Integer> w : words.entrySet()) {
                    int n = counts.get(l).getOrDefault(w.getKey(), 0);
                    lp += w.getValue() * Math.log((n + 1.0) / (totals.getOrDefault(l, 0) + vocabulary.size() + 1.0));
                }
                logP.put(l, lp);
            }
            double max = Double.NEGATIVE_INFINITY;
            for (Map.Entry<String, Double> e : logP.entrySet()) {
                if (e.getValue() > max) {
                    max = e.getValue();
                    label = e.getKey();
                }
            }
            double sum = 0;
            for (double v : logP.values()) {
                sum += Math.exp(v - max);
            }
            confidence = label == null || words.isEmpty() ? 0 : 1 / sum;
            if (words.isEmpty()) {
                label = null;
            }
        } else {
            int k = Math.max(1, s.optInt("nearestNeighbours", 3));
            double threshold = s.optDouble("distanceThreshold", 1.0);
            List<double[]> near = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                double distance = 1 - cosine(words, words(rows.get(i)[1]));
                if (!words.isEmpty() && distance <= threshold) {
                    near.add(new double[]{distance, i});
                }
            }
            near.sort((a, b) -> Double.compare(a[0], b[0]));
            Map<String, Double> votes = new HashMap<>();
            int used = Math.min(k, near.size());
            for (int i = 0; i < used; i++) {
                // a closer neighbour's vote weighs slightly more, which breaks ties
                votes.merge(rows.get((int) near.get(i)[1])[0], 1 + (1 - near.get(i)[0]) * 1e-3, Double::sum);
            }
            double best = 0;
            for (Map.Entry<String, Double> e : votes.entrySet()) {
                if (e.getValue() > best) {
                    best = e.getValue();
                    label = e.getKey();
                }
            }
            confidence = used == 0 ? 0 : Math.floor(best) / used;
        }
        return new JSONObject().put("Query", text).put("Result", label == null ? "UNKNOWN" : label).put("Confidence", confidence);
    }

    public static Map<String, Integer> words(String text) {
        Map<String, Integer> counts = new HashMap<>();
        if (text != null) {
            for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!w.isEmpty()) {
                    counts.merge(w, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    public static double cosine(Map<String, Integer> a, Map<String, Integer> b) {
        if (a.isEmpty() || b.isEmpty()) {
            return 0;
        }
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (Map.Entry<String, Integer> e : a.entrySet()) {
            dot += e.getValue() * (double) b.getOrDefault(e.getKey(), 0);
            na += e.getValue() * (double) e.getValue();
        }
        for (int v : b.values()) {
            nb += v * (double) v;
        }
        return dot / Math.sqrt(na * nb);
    }
}
