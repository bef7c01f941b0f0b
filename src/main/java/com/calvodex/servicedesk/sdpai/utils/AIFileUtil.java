/*
 * Turns a training parameter's record list into a plain-text corpus file for the Zia trainer and
 * returns that file. Each record becomes at most one line through toLine, which collapses
 * whitespace and puts the label, when there is one, in front of the text.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Files of the Zia training: corpus files written from the training data. */
public final class AIFileUtil {

	private AIFileUtil() {
	}

	/**
	 * Writes the training records (trParams' data list: maps or JSON objects with "text" and
	 * "label", or plain strings) as a corpus, one record per line: "__label__<label> <text>".
	 * The file goes to <server home>/ZIA/dataset/<action>_<time>.txt.
	 */
	public static File writeDataIntoFile(TrainingParameter trParams) throws IOException {
		File dir = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "ZIA" + File.separator + "dataset");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// The millisecond suffix gives each run of an action its own file unless two runs start in
		// the same millisecond. A null or empty list still creates an empty file.
		File file = new File(dir, trParams.getActionName() + "_" + System.currentTimeMillis() + ".txt");
		List data = trParams.getDataList();
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			if (data != null) {
				for (Object record : data) {
					String line = toLine(record);
					if (line != null) {
						out.println(line);
					}
				}
			}
		}
		return file;
	}

	private static String toLine(Object record) {
		Object text;
		Object label;
		if (record instanceof JSONObject) {
			text = ((JSONObject) record).opt("text");
			label = ((JSONObject) record).opt("label");
		} else if (record instanceof Map) {
			text = ((Map) record).get("text");
			label = ((Map) record).get("label");
		} else {
			text = record;
			label = null;
		}
		if (text == null) {
			return null;
		}
		// Runs of whitespace, line breaks included, become one space so a record never spans
		// lines. Text that is blank after this is dropped, as is a record without text.
		String clean = String.valueOf(text).replaceAll("\\s+", " ").trim();
		if (clean.isEmpty()) {
			return null;
		}
		// Whitespace in a label becomes underscores so the label stays one token. For example,
		// text "Printer  down\n" with label "Hardware Issue" gives "__label__Hardware_Issue
		// Printer down". A record without a label is written as its text alone.
		return label == null ? clean : "__label__" + String.valueOf(label).replaceAll("\\s+", "_") + " " + clean;
	}
}
