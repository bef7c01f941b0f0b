/*
 * Switches the Zia bot on or off, reads its flags from the global configuration and loads its
 * button rows. Writes go straight to the GlobalConfig row with category ZiaBot and parameter
 * IS_ENABLED. Reads go through GlobalConfigUtil and are parsed as booleans, and any read failure
 * counts as off.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the Zia bot (category "ZiaBot" of the global configuration: IS_ENABLED, EMBED_ZIA)
 * and its buttons (ZiaBot_ButtonDetails).
 */
public class ZiaBotUtil {
	private static final Logger LOGGER = Logger.getLogger(ZiaBotUtil.class.getName());
	static final String CATEGORY = "ZiaBot";
	static final String BUTTONS = "ZiaBot_ButtonDetails";

	/**
	 * Only static methods exist, so no instance is ever made.
	 */
	private ZiaBotUtil() {
	}

	/** All bot buttons. */
	public static DataObject getButtonDO() throws Exception {
		return DataAccessUtil.getInstance().get(BUTTONS, (Criteria) null);
	}

	/** "enable_bot" or "disable_bot" switches the bot on or off. */
	public static void updateZiaBotStatus(String command) throws Exception {
		boolean enable;
		// Matched ignoring case; any other command throws before the database is touched.
		if ("enable_bot".equalsIgnoreCase(command)) {
			enable = true;
		} else if ("disable_bot".equalsIgnoreCase(command)) {
			enable = false;
		} else {
			throw new IllegalArgumentException("Unknown bot command " + command);
		}
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), CATEGORY, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_ENABLED", QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit);
		// Inserts the setting the first time and otherwise overwrites the first matching row; the
		// value is stored as the text true or false.
		if (dobj.isEmpty()) {
			DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY", CATEGORY);
			row.set("PARAMETER", "IS_ENABLED");
			row.set("PARAMVALUE", String.valueOf(enable));
			newDO.addRow(row);
			DataAccessUtil.getInstance().add(newDO);
		} else {
			Row row = dobj.getFirstRow("GlobalConfig");
			row.set("PARAMVALUE", String.valueOf(enable));
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		}
		LOGGER.log(Level.INFO, "Zia bot {0}", enable ? "enabled" : "disabled");
	}

	public static boolean isZiaBotEnabled() {
		return readFlag("IS_ENABLED");
	}

	/** The bot may be embedded in pages when it is enabled and embedding is switched on. */
	public static boolean isEmbedZiaAllowed() {
		// EMBED_ZIA is read only when the bot is enabled, and both flags must parse as true.
		return isZiaBotEnabled() && readFlag("EMBED_ZIA");
	}

	private static boolean readFlag(String parameter) {
		try {
			// Boolean.parseBoolean gives true only for the text true in any case, so a missing or
			// different value reads as false.
			return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, CATEGORY));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Zia bot setting " + parameter + " not read", e);
			return false;
		}
	}
}
