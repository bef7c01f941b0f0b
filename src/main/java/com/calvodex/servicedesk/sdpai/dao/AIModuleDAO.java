/*
 * Looks up Zia module rows through one shared instance and turns each row into a module bean with
 * the keys id, module, action, action_enabled and portal_id. Lookups go by module id, or by module
 * name plus action. Each takes the first matching row and returns null when none matches. The
 * enabled check builds on the name lookup.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;

/**
 * Zia AI modules (table AI_Module: MODULEID, MODULENAME, ACTIONNAME, ACTION_ENABLED, HELPDESKID):
 * one row per module and prediction action.
 */
public class AIModuleDAO {

	private static final AIModuleDAO INSTANCE = new AIModuleDAO();

	private AIModuleDAO() {
	}

	public static AIModuleDAO getInstance() {
		return INSTANCE;
	}

	public AIModule getModule(Long moduleId) throws DataAccessException {
		return toBean(DataAccessUtil.getInstance().getFirstRow("AI_Module", DataAccessUtil.eq("AI_Module", "MODULEID", moduleId)));
	}

	/** The module row of a module name and action, e.g. ("general", "approvalprediction"). */
	public AIModule getModule(String moduleName, String action) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn("AI_Module", "MODULENAME"), moduleName, 0, false)
				.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, 0, false));
		return toBean(DataAccessUtil.getInstance().getFirstRow("AI_Module", c));
	}

	public boolean isZiaActionEnabled(String moduleName, String action) throws DataAccessException {
		AIModule module = getModule(moduleName, action);
		// A missing module counts as disabled.
		return module != null && module.optBoolean("action_enabled");
	}

	private static AIModule toBean(Row row) {
		if (row == null) {
			return null;
		}
		AIModule bean = new AIModule();
		bean.put("id", row.get("MODULEID"));
		bean.put("module", row.get("MODULENAME"));
		bean.put("action", row.get("ACTIONNAME"));
		// Only a stored Boolean true enables the action; null or any other value gives false.
		bean.put("action_enabled", Boolean.TRUE.equals(row.get("ACTION_ENABLED")));
		bean.put("portal_id", row.get("HELPDESKID"));
		return bean;
	}
}
