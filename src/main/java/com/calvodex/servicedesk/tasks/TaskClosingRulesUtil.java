/*
 * Reads the task closing rule from global configuration for code that decides whether a record may
 * be closed. The value is fetched on every call, so a changed setting applies at once. The lazily
 * created instance carries no state.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task closing rules: the task status a record's tasks must reach before the record may be
 * closed, kept as setting "MANDATORY_TASK_STATUS" of category "TaskClosingRules" (e.g. "closed";
 * not set when tasks do not hold up closing).
 */
public class TaskClosingRulesUtil {
	private static final Logger LOGGER = Logger.getLogger(TaskClosingRulesUtil.class.getName());
	private static TaskClosingRulesUtil instance = null;

	public static synchronized TaskClosingRulesUtil getInstance() {
		if (instance == null) {
			instance = new TaskClosingRulesUtil();
		}
		return instance;
	}

	/** The required task status in lower case; null when no rule is set or it cannot be read. */
	public String getTaskClosingRulesStatus() {
		try {
			String status = GlobalConfigUtil.getInstance().getGlobalConfigValue("MANDATORY_TASK_STATUS", "TaskClosingRules");
			// Normalizes the stored text, so " Closed " becomes "closed" and callers can compare
			// against lower-case names.
			return status == null ? null : status.trim().toLowerCase();
		} catch (Exception e) {
			// A failed read is logged and reported as null, the same as no rule, so callers see no
			// rule rather than an exception.
			LOGGER.log(Level.INFO, "Task closing rule not read", e);
			return null;
		}
	}
}
