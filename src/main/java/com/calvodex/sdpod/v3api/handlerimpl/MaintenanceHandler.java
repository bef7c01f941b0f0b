/*
 * Handles scheduled records and their detail rows in other tables. Two convenience operations
 * write the is_enabled column directly and answer with the freshly read record. Link building
 * filters the enable and suspend links by the record's current state, which it hands to
 * excludeLink through a thread-local. Add, edit and delete each extend the inherited row handling
 * so that every detail table gets a matching row under the record's key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handler of scheduled (maintenance) records, such as scheduled requests. The "enable" and
 * "suspend" operations switch a schedule on and off (field is_enabled), and the links of a record
 * leave out the one of these that would change nothing. A schedule's details (frequency, start,
 * repeat settings) are kept in a second table (fields whose metadata "table" differs from the
 * entity's), in one row keyed by the record's id, written and read together with the record.
 */
public class MaintenanceHandler extends DefaultEntityHandler {

	/**
	 * Carries the bean from getLinks to excludeLink, whose signature takes only the link. It is
	 * removed in a finally block, so a pooled thread never keeps a previous record.
	 */
	private static final ThreadLocal<EntityBeanObject> LINKS_OF = new ThreadLocal<>();

	public MaintenanceHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		// Both operations need a record id; a body is not read.
		if (("enable".equals(operation) || "suspend".equals(operation)) && apiRequest.entityId != null) {
			Field enabled = entity.getFieldByName("is_enabled");
			// 4001 when the entity has no stored is_enabled column.
			if (enabled == null || enabled.getColumnName() == null) {
				throw new SDPAPIException(4001, "is_enabled");
			}
			DataObject dobj = getEntityDO(apiRequest.entityId);
			// 4007 when the record does not exist or has no row in is_enabled's table.
			if (!exists(dobj) || !dobj.containsTable(enabled.getTableName())) {
				throw new SDPAPIException(4007, "id");
			}
			Row row = dobj.getFirstRow(enabled.getTableName());
			// Writes true for enable and false for suspend. Repeating an operation simply writes
			// the same value again.
			row.set(enabled.getColumnName(), "enable".equals(operation));
			dobj.updateRow(row);
			DataAccess.update(dobj);
			EntityOrRelationshipResponse er = responseOf(apiRequest);
			// The record is read again after the update, so the response shows the stored state.
			er.setData(convertToJSON(apiRequest, getEntityDO(apiRequest.entityId)));
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
		JSONArray kept = new JSONArray();
		LINKS_OF.set(eob);
		try {
			for (int i = 0; i < links.length(); i++) {
				JSONObject link = links.optJSONObject(i);
				// Entries that are not objects, and links without a name, are always kept.
				if (link == null || !link.has("name") || !excludeLink(link)) {
					kept.put(links.get(i));
				}
			}
		} finally {
			LINKS_OF.remove();
		}
		return kept;
	}

	/** Leaves out "enable" for a schedule that is on and "suspend" for one that is off. */
	protected boolean excludeLink(JSONObject oper) {
		EntityBeanObject schedule = LINKS_OF.get();
		// Without a bean, or without is_enabled in it, every link is kept.
		if (schedule == null || !schedule.has("is_enabled")) {
			return false;
		}
		boolean isEnabled = schedule.optBoolean("is_enabled");
		// Names are compared in lower case, so a link named "Enable" is also filtered.
		String name = oper.optString("name").toLowerCase();
		return "enable".equals(name) && isEnabled || "suspend".equals(name) && !isEnabled;
	}

	/** Whether the entity keeps its additional fields under a udf holder field. */
	protected boolean isNewUDFFlow() {
		for (Field field : entity.getFields()) {
			if (field.isUDFFieldHolder()) {
				return true;
			}
		}
		return false;
	}

	/** Sets the detail row's columns from the input fields stored in that table (defaults on add). */
	private void fillDetailRow(Row row, EntityBeanObject bean, boolean add) throws Exception {
		for (Field field : entity.getFields()) {
			// Dummy columns and fields of other tables are skipped, so each call fills only the
			// row's own table.
			if (field.isDummyColumn() || !row.getTableName().equalsIgnoreCase(field.getTableName())) {
				continue;
			}
			if (bean.has(field.getName())) {
				Object value = toColumnValue(field, bean.opt(field.getName()));
				// schedule settings given as JSON text must parse, as they are read back and run as JSON
				String text = value instanceof String ? ((String) value).trim() : "";
				try {
					// Only text that starts with { or [ after trimming is parsed. For example,
					// "{\"days\":" fails with 4001 naming the field, while plain text is never
					// checked.
					if (text.startsWith("{") || text.startsWith("[")) {
						new JSONTokener(text).nextValue();
					}
				} catch (JSONException e) {
					throw new SDPAPIException(4001, field.getName());
				}
				row.set(field.getColumnName(), value);
			} else if (add && field.getMeta().has("default")) {
				row.set(field.getColumnName(), toColumnValue(field, field.getMeta().get("default")));
			}
		}
	}

	/** The record's row and its detail row, which takes the record's key and its creation time and creator. */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// The generated values are filled first, so the main row's key exists before the detail
		// rows copy it.
		DataAccess.fillGeneratedValues(dobj);
		Object id = dobj.getFirstValue(getTableName(), getKeyColumn());
		for (String table : getFieldTables()) {
			Row row = new Row(table);
			row.set(getKeyColumn(), id);
			row.set("CREATEDTIME", System.currentTimeMillis());
			row.set("CREATEDBYID", apiRequest.userId);
			fillDetailRow(row, apiRequest.inputData.getCurrentBeanObject(), true);
			dobj.addRow(row);
		}
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		Object id = dobj.getFirstValue(getTableName(), getKeyColumn());
		for (String table : getFieldTables()) {
			// A detail row missing at edit time is created as on add, from the full input with
			// defaults. An existing row is changed only by the fields that changed.
			Row row = dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
			if (row == null) {
				row = new Row(table);
				row.set(getKeyColumn(), id);
				fillDetailRow(row, apiRequest.inputData.getCurrentBeanObject(), true);
				dobj.addRow(row);
			} else {
				fillDetailRow(row, getChangedFields(apiRequest), false);
				dobj.updateRow(row);
			}
		}
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// The key is read before the inherited delete runs, and the detail rows are removed after
		// it, by that key.
		Object id = entityDO.getFirstValue(getTableName(), getKeyColumn());
		super.handleDelete(entityDO, apiRequest, entityJSON);
		for (String table : getDetailTables()) {
			DataAccess.delete(detailCriteria(table, id));
		}
	}
}
