// Stand-in for the ML library's SimpleTextData: a labelled text file. Each line is "label;text"
// (split at the first ';') or "__label__<label> text"; a first line naming the output column as
// a ';'-separated header picks that column as the label and joins the rest as text.
package com.zlabs.ml.wrapper.api.data;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleTextData extends Data {

    private final String path;

    public SimpleTextData(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public List<String[]> getRows(String outputColumn) throws IOException {
        return readRows(new File(path), outputColumn);
    }

    @Override
    public List<String> getQueries() {
        return Collections.emptyList();
    }

    public static List<String[]> readRows(File file, String outputColumn) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        List<String[]> rows = new ArrayList<>();
        int labelIndex = -1;
        if (!lines.isEmpty() && outputColumn != null) {
            String[] header = lines.get(0).split(";", -1);
            for (int i = 0; i < header.length; i++) {
                if (header[i].trim().equalsIgnoreCase(outputColumn)) {
                    labelIndex = i;
                }
            }
        }
        for (int n = labelIndex >= 0 ? 1 : 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (labelIndex >= 0) {
                String[] parts = line.split(";", -1);
                if (parts.length > labelIndex) {
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < parts.length; i++) {
                        if (i != labelIndex) {
                            text.append(parts[i]).append(' ');
                        }
                    }
                    rows.add(new String[]{parts[labelIndex].trim(), text.toString().trim()});
                }
            } else if (line.startsWith("__label__")) {
                int sp = line.indexOf(' ');
                rows.add(new String[]{line.substring(9, sp < 0 ? line.length() : sp), sp < 0 ? "" : line.substring(sp + 1).trim()});
            } else {
                int sc = line.indexOf(';');
                if (sc > 0) {
                    rows.add(new String[]{line.substring(0, sc).trim(), line.substring(sc + 1).trim()});
                }
            }
        }
        return rows;
    }
}
