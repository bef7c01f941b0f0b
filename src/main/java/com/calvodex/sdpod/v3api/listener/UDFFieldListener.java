/*
 * Runs the add, update and delete of additional fields through a module agent picked from the
 * field's category. Both phases resolve the category and agent afresh from a bean: the new bean
 * for adds and updates, the stored one otherwise. Before the write it authorizes and validates,
 * and for an add it fills table_name. After the write it runs the agent's column steps and then
 * its field steps, clears a deleted field's pick-list values, records a new column on its alias
 * row and refreshes the module's fields.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.DefaultUDFAgent;
import com.calvodex.servicedesk.additionalfields.RequestUDFAgent;
import com.calvodex.servicedesk.additionalfields.TaskUDFAgent;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Additional fields (udf_field) added, altered and removed through the agent of their category's
 * module: RequestUDFAgent for "request", TaskUDFAgent for "task", DefaultUDFAgent otherwise. Before
 * the write the agent authorizes, checks the display name, picks the field's table (add) or
 * refuses the delete; after the write the field's column is added, altered or removed here (not in
 * the agent's post steps, which a module overrides), the agent runs its post steps, the column is
 * recorded on the field and the module's entity gets its additional fields anew.
 */
public class UDFFieldListener implements EntityListener {
	private static final Logger LOGGER = Logger.getLogger(UDFFieldListener.class.getName());
	private static final String CATEGORY = AdditionalFieldConstants.CATEGORY_TABLE;

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		// Deletes and marked deletes have no new bean, so the stored bean is checked instead.
		EntityBeanObject bean = type == EventType.ADD || type == EventType.UPDATE ? event.new_beanobj : event.old_ro_beanobj;
		JSONObject category = categoryOf(bean);
		DefaultUDFAgent agent = agentFor(category);
		if (type != EventType.DELETE && type != EventType.MARKED_AS_DELETED) {
			// For adds and updates, the category reference on the bean is replaced with the full
			// object from categoryOf.
			bean.put("category", category);
		}
		// Authorization runs for every event type, before any type-specific check.
		agent.fieldsAuthorization(event.request.authInfo, bean, event.request);
		if (type == EventType.ADD) {
			agent.validateDisplayName(bean);
			validateFieldType(agent, bean);
			bean.put("table_name", agent.getUDFTable(bean));
		} else if (type == EventType.UPDATE) {
			agent.validateDisplayName(bean);
			validateFieldType(agent, bean);
		} else if (bean.optBoolean("is_system", false) || !agent.isFieldAllowedToDelete(bean)) {
			// a system field is refused before a module agent clears its templates (no rollback here)
			throw new SDPAPIException("sdp.api.udf.system.field", APICodes.CodeEnum.CANNOT_DELETE.getCode(), "id");
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// A delete has only the stored bean; every other event uses the new one.
		EntityBeanObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		JSONObject category = categoryOf(bean);
		DefaultUDFAgent agent = agentFor(category);
		agent.columnPostDBOperations(event);
		agent.fieldsPostDBOperations(event);
		if (event.getType() == EventType.DELETE) {
			// a later field on the freed column starts without the deleted field's pick-list values
			DataAccessUtil.getInstance().delete(DataAccessUtil.eq("UDF_PickListValues", "FIELD_ID", bean.getId()));
		}
		String column = event.new_beanobj == null ? null : event.new_beanobj.optString("column_name", null);
		// Only an add with a column_name on the new bean updates the alias row, which is looked up
		// by the field id as COLUMNALIASESID.
		if (event.getType() == EventType.ADD && column != null) {
			String aliases = AdditionalFieldConstants.COLUMN_ALIASES;
			DataObject dobj = DataAccessUtil.getInstance().get(aliases, DataAccessUtil.eq(aliases, "COLUMNALIASESID", bean.getId()));
			Row row = dobj.getFirstRow(aliases);
			row.set("COLUMNNAME", column);
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
			LOGGER.log(Level.INFO, "Field {0} stored in {1}.{2}", new Object[]{bean.getId(), bean.optString("table_name"), column});
		}
		// A category with no module passes an empty string here.
		UDFValueHandler.refreshFields(category.optString("module"));
	}

	/** The field's category as {"id", "name", "module", "max_columns"}; 4001 when it names none. */
	static JSONObject categoryOf(EntityBeanObject bean) throws Exception {
		Long id = bean.getReferEntityID("category");
		// A bean without a category reference skips the lookup and is refused like an unknown
		// category.
		Row row = id == null ? null : DataAccessUtil.getInstance().getFirstRow(CATEGORY, DataAccessUtil.eq(CATEGORY, "CATEGORY_ID", id));
		if (row == null) {
			throw new SDPAPIException(4001, "category");
		}
		// A null MAX_COLUMNS gives 0. Otherwise its text is parsed, so "50" gives 50, and
		// non-numeric text throws NumberFormatException.
		return new JSONObject().put("id", id).put("name", row.get("NAME")).put("module", row.get("MODULE"))
				.put("max_columns", row.get("MAX_COLUMNS") == null ? 0 : Integer.parseInt(row.get("MAX_COLUMNS").toString()));
	}

	/** 4001 unless the field's type is one the agent supports (listed as "Single Line" or "Single Line|<limit>"). */
	static void validateFieldType(DefaultUDFAgent agent, EntityBeanObject bean) throws Exception {
		CustomFieldType type = CustomFieldType.getFieldType(bean.optString("field_type", null));
		JSONArray supported = agent.getSupportedFieldTypes(bean, null);
		// When getFieldType yields null, the loop is skipped and 4001 follows.
		for (int i = 0; type != null && i < supported.length(); i++) {
			// Only the part before "|" is matched, so "Single Line|255" compares as "Single Line".
			if (type == CustomFieldType.getFieldType(supported.getString(i).split("\\|")[0])) {
				return;
			}
		}
		throw new SDPAPIException(4001, "field_type");
	}

	static DefaultUDFAgent agentFor(JSONObject category) {
		String name = category.getString("name");
		// optString gives an empty string for a missing module, which falls to DefaultUDFAgent, as
		// does any module other than request and task.
		switch (category.optString("module")) {
			case "request":
				return new RequestUDFAgent(name);
			case "task":
				return new TaskUDFAgent(name);
			default:
				return new DefaultUDFAgent(name);
		}
	}
}
