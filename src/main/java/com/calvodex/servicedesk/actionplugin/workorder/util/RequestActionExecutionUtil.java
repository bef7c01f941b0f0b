/*
 * Reads request menus and decides whether a menu applies to a request, judged by the request's
 * template. It also tells whether a module has automatic action triggers, through
 * ActionExecutionUtil. getMenuDetails builds the JSON that isAllowedMenu checks, so a menu that
 * does not exist becomes an empty object and is refused.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Request menus (RequestMenu: MENUID, NAME, HTML_LOAD, SERVICEID, DC_TOOLS, ISENABLED, TEMPLATES
 * as a comma list of template ids, empty for all) and automatic action triggers.
 */
public class RequestActionExecutionUtil {
	private static final Logger LOGGER = Logger.getLogger(RequestActionExecutionUtil.class.getName());
	public static final String MENU_TABLE = "RequestMenu";
	private static final String[] MENU_COLUMNS = {"MENUID", "NAME", "HTML_LOAD", "SERVICEID", "DC_TOOLS", "ISENABLED", "TEMPLATES"};
	private static RequestActionExecutionUtil instance = null;

	public static synchronized RequestActionExecutionUtil getInstance() {
		if (instance == null) {
			instance = new RequestActionExecutionUtil();
		}
		return instance;
	}

	/** The menu's columns by column name; empty when the menu does not exist. */
	public JSONObject getMenuDetails(Long menuId) throws Exception {
		// Only the first matching row is read, and columns holding null are left out of the JSON.
		DataObject dobj = DataAccessUtil.getInstance().get(MENU_TABLE, new Criteria(Column.getColumn(MENU_TABLE, "MENUID"), menuId, QueryConstants.EQUAL));
		JSONObject menu = new JSONObject();
		if (!dobj.isEmpty()) {
			Row row = dobj.getFirstRow(MENU_TABLE);
			for (String column : MENU_COLUMNS) {
				if (row.get(column) != null) {
					menu.put(column, row.get(column));
				}
			}
		}
		return menu;
	}

	/** An enabled menu applies to a request whose template is among the menu's templates (or to all). */
	public boolean isAllowedMenu(JSONObject menu, String requestId) throws Exception {
		// A missing MENUID means the menu was not found. A missing ISENABLED counts as enabled.
		if (!menu.has("MENUID") || !menu.optBoolean("ISENABLED", true)) {
			return false;
		}
		String templates = menu.optString("TEMPLATES", "").trim();
		// A blank template list allows every request without reading the work order.
		if (templates.isEmpty()) {
			return true;
		}
		// The request id must be numeric text, otherwise Long.valueOf throws
		// NumberFormatException.
		DataObject wo = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(requestId), QueryConstants.EQUAL));
		if (wo.isEmpty()) {
			return false;
		}
		Object templateId = wo.getFirstRow("WorkOrder").get("TEMPLATEID");
		// Template ids are compared as text after splitting on commas with any spaces around them.
		// TEMPLATES "101, 102" with template id 102 gives true, and a request without a template
		// is refused.
		boolean allowed = templateId != null && Arrays.asList(templates.split("\\s*,\\s*")).contains(templateId.toString());
		LOGGER.log(Level.FINE, "Menu {0} allowed for request {1}: {2}", new Object[]{menu.opt("MENUID"), requestId, allowed});
		return allowed;
	}

	/** True when the module has at least one enabled automatic action trigger. */
	public boolean isActionTriggerEnabled(String module) throws Exception {
		// Passing null as the operation counts the triggers of any operation.
		return !ActionExecutionUtil.getInstance().getEnabledTriggers(module, null).isEmpty();
	}
}
