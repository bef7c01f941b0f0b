// Stand-in for the NLP library's Vectorize (sentence vectors + e-mail approval classifier). Here a
// sentence's vector is its word counts, and a text gets the label of the most similar labelled
// sentence (cosine similarity) when that similarity reaches the long-word threshold; otherwise -1.
// The model paths are kept for reference only; no neural model is loaded.
package com.zlabs.nlp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Vectorize {

    private final String vocabPath;
    private final String modelPath;
    private double longWordThreshold = 0.4;
    private List<String> emailHeaders = new ArrayList<>();

    public Vectorize(String vocabPath, String onnxModelPath, String tokenizerPath, String classifierModelPath, String emailLabelPath, boolean useGpu) throws IOException {
        this.vocabPath = vocabPath;
        this.modelPath = onnxModelPath;
        if (emailLabelPath != null && new File(emailLabelPath).isFile()) {
            load_email_headers(emailLabelPath);
        }
    }

    /** Reads "label;sentence" lines into index -> {"label" (Integer), "sentence", "vector" (word counts)}. */
    public Map<Integer, Map> construct_fixed_set(String path) throws IOException {
        Map<Integer, Map> set = new HashMap<>();
        int index = 0;
        for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
            int sc = line.indexOf(';');
            if (sc <= 0) {
                continue;
            }
            Integer label;
            try {
                label = Integer.valueOf(line.substring(0, sc).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            String sentence = line.substring(sc + 1).trim();
            Map<String, Object> row = new HashMap<>();
            row.put("label", label);
            row.put("sentence", sentence);
            row.put("vector", vector(sentence));
            set.put(index++, row);
        }
        return set;
    }

    public void set_long_word_threshold(double threshold) {
        this.longWordThreshold = threshold;
    }

    /** Lines of the file are the starts of quoted-mail header lines (e.g. "From:"); missing file keeps the current list. */
    public void load_email_headers(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        List<String> headers = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                headers.add(line.trim().toLowerCase(Locale.ROOT));
            }
        }
        emailHeaders = headers;
    }

    /**
     * Classifies the new part of an HTML mail: quoted blocks and everything from the first header
     * line on are dropped. Result: label, confidence_score, email (the text used), predicted_string.
     */
    public Map<String, Object> predict_status_html(String html, Map<Integer, Map> labelData, boolean bySentence) {
        Document doc = Jsoup.parse(html == null ? "" : html);
        doc.select("blockquote").remove();
        doc.select("br").append("\\n");
        doc.select("p, div, li, tr").prepend("\\n");
        StringBuilder mail = new StringBuilder();
        for (String line : doc.text().replace("\\n", "\n").split("\n")) {
            String l = line.trim();
            if (isHeader(l)) {
                break;
            }
            if (!l.isEmpty()) {
                mail.append(l).append('\n');
            }
        }
        Map<String, Object> result = predict_status(mail.toString().trim(), labelData, bySentence);
        result.put("email", mail.toString().trim());
        return result;
    }

    /** Result: label (Integer, -1 when none is close enough), confidence_score (Double), predicted_string. */
    public Map<String, Object> predict_status(String content, Map<Integer, Map> labelData, boolean bySentence) {
        List<String> parts = new ArrayList<>();
        if (bySentence) {
            for (String s : content.split("(?<=[.!?])\\s+|\\n+")) {
                if (!s.trim().isEmpty()) {
                    parts.add(s.trim());
                }
            }
        }
        if (parts.isEmpty()) {
            parts.add(content.trim());
        }
        int bestLabel = -1;
        double bestScore = 0;
        String bestString = null;
        for (String part : parts) {
            Map<String, Integer> v = vector(part);
            for (Map row : labelData.values()) {
                Object rowVector = row.get("vector");
                Map<String, Integer> rv = rowVector instanceof Map ? (Map<String, Integer>) rowVector : vector((String) row.get("sentence"));
                double score = cosine(v, rv);
                if (score > bestScore) {
                    bestScore = score;
                    bestLabel = (Integer) row.get("label");
                    bestString = part;
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        boolean known = bestScore >= longWordThreshold;
        result.put("label", known ? bestLabel : -1);
        result.put("confidence_score", bestScore);
        result.put("predicted_string", known ? bestString : "");
        return result;
    }

    private boolean isHeader(String line) {
        String l = line.toLowerCase(Locale.ROOT);
        for (String h : emailHeaders) {
            if (l.startsWith(h)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Integer> vector(String text) {
        return com.zlabs.ml.wrapper.api.TextModel.words(text);
    }

    private static double cosine(Map<String, Integer> a, Map<String, Integer> b) {
        return com.zlabs.ml.wrapper.api.TextModel.cosine(a, b);
    }

    @Override
    public String toString() {
        return "Vectorize[vocab=" + vocabPath + ", model=" + modelPath + ", threshold=" + longWordThreshold + "]";
    }
}
