/*
 * Writes one INFO line per entity write through java.util.logging, adding the numeric code of the
 * operation looked up in OPERATION_MAP.
 */
package com.calvodex.sdpod.v3api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The system log of entity writes (for entities with "syslog": true), keyed by operation code. */
public class EntitySysLogger {
	private static final Logger LOGGER = Logger.getLogger(EntitySysLogger.class.getName());
	/** Operation name (add, update, delete, in either case) to its log code. */
	public static final Map<String, Integer> OPERATION_MAP;

	static {
		Map<String, Integer> m = new HashMap<>();
		m.put("add", 1);
		m.put("update", 2);
		// "edit" shares the update code.
		m.put("edit", 2);
		m.put("delete", 3);
		m.put("ADD", 1);
		m.put("UPDATE", 2);
		m.put("DELETE", 3);
		// Read-only once the class has loaded.
		OPERATION_MAP = Collections.unmodifiableMap(m);
	}

	private EntitySysLogger() {
	}

	/** Writes one log entry: the entity, the operation code and the details (e.g. "message"). */
	public static void log(String entityName, String operation, Map<String, String> info) {
		// The lookup is exact, so mixed case such as "Add" is not a key and the code is logged as
		// null.
		Integer code = OPERATION_MAP.get(operation);
		// The {n} placeholders are filled from the array, in order.
		LOGGER.log(Level.INFO, "SYSLOG entity={0} operation={1} code={2} {3}", new Object[]{entityName, operation, code, info});
	}
}
