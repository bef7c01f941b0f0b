/*
 * Reads approval settings from the global configuration through one lazily created shared
 * instance, and turns any read failure into null after logging it.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Approval settings, kept in the global configuration under their own categories
 * (e.g. parameter "Enable_Resolved" of category "Approval_Clarification").
 */
public class ApprovalConfigUtil {
	private static final Logger LOGGER = Logger.getLogger(ApprovalConfigUtil.class.getName());
	private static ApprovalConfigUtil instance = null;

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized ApprovalConfigUtil getInstance() {
		if (instance == null) {
			instance = new ApprovalConfigUtil();
		}
		return instance;
	}

	/** The setting's value; null when it is not set or cannot be read. */
	public String getApprovalConfigValue(String parameter, String category) {
		try {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
		} catch (Exception e) {
			// Failures are logged at INFO and not rethrown, so callers cannot tell an unreadable
			// setting from an unset one.
			LOGGER.log(Level.INFO, "Approval setting " + category + "/" + parameter + " not read", e);
			return null;
		}
	}
}
