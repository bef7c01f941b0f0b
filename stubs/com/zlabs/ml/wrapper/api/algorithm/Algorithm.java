// Stand-in for the ML library's Algorithm: "wvcsnlp" (nearest-neighbour text matching) or
// "fasttext" (word-frequency text classifier).
package com.zlabs.ml.wrapper.api.algorithm;

public class Algorithm {

    private final String name;

    private Algorithm(String name) {
        this.name = name;
    }

    public static Algorithm getAlgorithm(String name) {
        String n = name == null ? "" : name.trim().toLowerCase();
        if (!n.equals("wvcsnlp") && !n.equals("fasttext")) {
            throw new IllegalArgumentException("Unknown algorithm: " + name);
        }
        return new Algorithm(n);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
