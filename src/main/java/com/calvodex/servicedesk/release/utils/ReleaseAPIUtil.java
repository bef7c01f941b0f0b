/*
 * Keeps one ReleaseBaseHandler per release stage, built eagerly when the singleton is created, in
 * ReleaseStages order. Also offers a null-tolerant join of string lists.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Helpers of the release v3 API. */
public class ReleaseAPIUtil {

	private static final ReleaseAPIUtil INSTANCE = new ReleaseAPIUtil();
	private final LinkedHashMap<String, ReleaseBaseHandler> stageHandlers = new LinkedHashMap<>();

	private ReleaseAPIUtil() {
		for (ReleaseAdminUtil.ReleaseStages stage : ReleaseAdminUtil.ReleaseStages.values()) {
			stageHandlers.put(stage.getInternalName(), new ReleaseBaseHandler(stage.getInternalName()));
		}
	}

	public static ReleaseAPIUtil getInstance() {
		return INSTANCE;
	}

	/** One handler per stage, keyed by stage internal name, in stage order. */
	public LinkedHashMap<String, ReleaseBaseHandler> getStageHandlers() {
		// A fresh map is returned so callers cannot change the shared one, though the handler
		// objects themselves are shared.
		return new LinkedHashMap<>(stageHandlers);
	}

	/** The lists joined in order into one list. */
	public static List<String> concatenateList(List<List<String>> lists) {
		List<String> out = new ArrayList<>();
		for (List<String> l : lists) {
			// Null lists are skipped and duplicates are kept, e.g. [a], null, [a, b] gives [a, a,
			// b].
			if (l != null) {
				out.addAll(l);
			}
		}
		return out;
	}
}
