/*
 * Holds constants of the change module's v3 API that subclasses share: the AND operator used to
 * join search criteria, and a fixed map from operation name to the message key of its verb.
 */
package com.calvodex.sdpod.v3api.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants of the change module's v3 API; ReleaseConstants extends it to share them.
 */
public class ChangeAPIConstants {

	/** Logical operator joining search criteria. */
	public static final String AND = "AND";

	/** Message key of the past-tense verb of each create/update/delete operation, by operation name. */
	public static final Map<String, String> CUD_I18N_MAP;

	static {
		Map<String, String> map = new HashMap<>();
		map.put("ADD", "common.added");
		map.put("UPDATE", "common.updated");
		map.put("DELETE", "common.deleted");
		// The map is wrapped unmodifiable, so a put on CUD_I18N_MAP throws
		// UnsupportedOperationException, and a lookup of any name other than ADD, UPDATE or DELETE
		// gives null.
		CUD_I18N_MAP = Collections.unmodifiableMap(map);
	}

	protected ChangeAPIConstants() {
	}
}
