package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Migrates one entity from OP to OD: counts its records, reads them in batches of ids (after the
 * last processed id, newest first; a re-run reads the failed ids), fetches each record's JSON and
 * transforms it (renamed attributes, target-safe strings, UDF columns to their aliases).
 * Entity-specific handlers override the hooks.
 */
public class DefaultEntityMigrationHandler {

	private static final Logger logger = Logger.getLogger(DefaultEntityMigrationHandler.class.getName());

	protected String entityName;
	protected String entityTableName;
	protected String entityColumnName;
	protected EntityDetailsForm entityDetails;
	protected Map<String, String> odUrlMap = new HashMap<>();
	/** UDF column name (for example "UDF_CHAR1") to its alias. */
	protected Map<String, String> udfFieldsMap = new HashMap<>();
	protected int migrationStatus;
	protected Long startTime;
	protected Long endTime;

	public DefaultEntityMigrationHandler() {
	}

	/** Binds the handler to an entity and the run's settings; call before the other methods. */
	public void init(EntityDetailsForm details) throws Exception {
		this.entityDetails = details;
		this.entityName = details.getEntityName();
		String pk = details.getPrimaryKeyDefinition();
		if (pk != null && pk.indexOf(':') > 0) {
			entityTableName = pk.substring(0, pk.indexOf(':'));
			entityColumnName = pk.substring(pk.indexOf(':') + 1);
		}
		EntityMetaDataHandler.CoreConfig config = EntityMetaDataHandler.getCoreConfig();
		migrationStatus = config.getMigrationStatus();
		startTime = config.getStartTime() != null ? config.getStartTime() : 0L;
		endTime = config.getEndTime() != null ? config.getEndTime() : Long.MAX_VALUE;
		odUrlMap = config.getODUrlMap();
		setUdfFieldsMap();
	}

	public Long getTotalCount() throws Exception {
		Long count;
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
			count = entityDetails.getFailureCount();
		} else {
			SelectQueryImpl sql = baseQuery();
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			count = (long) (dobj.containsTable(entityTableName) ? dobj.size(entityTableName) : 0);
		}
		entityDetails.setTotalCount(count);
		return count;
	}

	private SelectQueryImpl baseQuery() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
		sql.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
		sql = getEntitySelectQuery(sql);
		if (Boolean.TRUE.equals(appendCreatedTimeCriteria()) && !entityDetails.isAdminEntity()) {
			Criteria time = new Criteria(Column.getColumn(entityTableName, "CREATEDTIME"), startTime, 5)
					.and(new Criteria(Column.getColumn(entityTableName, "CREATEDTIME"), endTime, 6));
			sql.setCriteria(sql.getCriteria() == null ? time : sql.getCriteria().and(time));
		}
		return sql;
	}

	/** The next ids to migrate; an empty list when none is left. */
	public List<Long> getNextBatch() throws Exception {
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
			List<Long> failed = entityDetails.getFailedIDs();
			int from = entityDetails.getLastProcessedID() == null ? 0 : failed.indexOf(entityDetails.getLastProcessedID()) + 1;
			return new ArrayList<>(failed.subList(Math.min(from, failed.size()), Math.min(failed.size(), from + OPtoODConstants.BATCH_SIZE)));
		}
		SelectQueryImpl sql = baseQuery();
		if (entityDetails.getLastProcessedID() != null) {
			Criteria after = new Criteria(Column.getColumn(entityTableName, entityColumnName), entityDetails.getLastProcessedID(), 7);
			sql.setCriteria(sql.getCriteria() == null ? after : sql.getCriteria().and(after));
		}
		sql.addSortColumn(new SortColumn(Column.getColumn(entityTableName, entityColumnName), false));
		sql.setRange(new Range(1, OPtoODConstants.BATCH_SIZE));
		return ids(DataAccessUtil.getInstance().get(sql), entityTableName, entityColumnName);
	}

	private static ArrayList<Long> ids(DataObject dobj, String table, String column) throws Exception {
		ArrayList<Long> list = new ArrayList<>();
		if (dobj.containsTable(table)) {
			for (Iterator<Row> it = dobj.getRows(table); it.hasNext(); ) {
				list.add((Long) it.next().get(column));
			}
		}
		return list;
	}

	/** The JSON of the record entityDetails points at (its primary key value), transformed for OD. */
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		String parentName = parentEntityDetails == null ? null : parentEntityDetails.getEntityName();
		Long parentId = parentEntityDetails == null ? null : parentEntityDetails.getPrimaryKeyValue();
		JSONObject data = OPtoODMigrationUtil.getInstance().getResponseJSON(getPluralName(), entityDetails.getPrimaryKeyValue(), parentName, parentId, null, null, entityDetails.getApiFramework());
		dropAbsentJsonFields(data);
		return getTransformedEntityData(data);
	}

	/** A JSON field the record does not hold is rendered as null; the handlers read it as absent. */
	private void dropAbsentJsonFields(JSONObject data) throws Exception {
		JSONObject entity = data == null ? null : data.optJSONObject(getEntityJsonName());
		Entity meta = Entity.getByName(getEntityJsonName());
		if (entity != null && meta != null) {
			entity.keySet().removeIf(k -> entity.isNull(k) && EntityFields.getFieldByName(meta, k) != null
					&& "json".equals(EntityFields.getFieldByName(meta, k).getType()));
		}
	}

	/** The ids of a sub entity's records that belong to this record (sub foreign key = this key). */
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		String pk = subEntityDetails.getPrimaryKeyDefinition();
		String fk = subEntityDetails.getForeignKeyDefinition();
		String table = pk.substring(0, pk.indexOf(':'));
		String column = pk.substring(pk.indexOf(':') + 1);
		String fkTable = fk.substring(0, fk.indexOf(':'));
		String fkColumn = fk.substring(fk.indexOf(':') + 1);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table));
		sql.addSelectColumn(Column.getColumn(table, column));
		sql.setCriteria(new Criteria(Column.getColumn(fkTable, fkColumn), entityDetails.getPrimaryKeyValue(), 0));
		sql.addSortColumn(new SortColumn(Column.getColumn(table, column), true));
		return ids(DataAccessUtil.getInstance().get(sql), table, column);
	}

	/**
	 * Renames attributes (getOPtoODAtrributeMap), makes the listed strings target-safe, and moves
	 * UDF keys into "udf_fields" (by their alias when known), in the entity object under
	 * getEntityJsonName().
	 */
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		if (entityData == null) {
			return null;
		}
		dropAbsentJsonFields(entityData);
		String key = getEntityJsonName();
		JSONObject entity = entityData.optJSONObject(key) != null ? entityData.getJSONObject(key) : entityData;
		for (Map.Entry<String, String> e : getOPtoODAtrributeMap().entrySet()) {
			if (entity.has(e.getKey())) {
				entity.put(e.getValue(), entity.remove(e.getKey()));
			}
		}
		for (String field : getODSDPSafeStrFields()) {
			if (entity.opt(field) instanceof String) {
				entity.put(field, convertToODSDPSafeString(entity.getString(field)));
			}
		}
		JSONObject udfs = entity.optJSONObject("udf_fields") != null ? entity.getJSONObject("udf_fields") : new JSONObject();
		for (String k : new ArrayList<>(entity.keySet())) {
			String alias = udfFieldsMap.get(k);
			if (alias != null) {
				udfs.put(alias, entity.remove(k));
			} else if (k.startsWith("udf_") && !"udf_fields".equals(k)) {
				// OD keeps every additional field under udf_fields; one without a known alias keeps its key.
				udfs.put(k, entity.remove(k));
			}
		}
		if (udfs.length() > 0) {
			entity.put("udf_fields", udfs);
		}
		return entityData;
	}

	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		return new HashMap<>();
	}

	public String getPluralName() throws Exception {
		return entityName + "s";
	}

	public String getEntityJsonName() throws Exception {
		return entityName;
	}

	public List<String> getDependentsList() throws Exception {
		return new ArrayList<>();
	}

	/**
	 * Modules whose UDFs the entity uses: maps with "module" (and optionally "tablename"), from the
	 * entity's details (UDF_MODULE, UDF_TABLENAME); empty when none is set.
	 */
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		List<Map<String, String>> list = new ArrayList<>();
		Object module = entityDetails == null ? null : entityDetails.getTransientValue("udf_module");
		if (module != null) {
			Map<String, String> map = new HashMap<>();
			map.put("module", module.toString());
			Object table = entityDetails.getTransientValue("udf_tablename");
			if (table != null) {
				map.put("tablename", table.toString());
			}
			list.add(map);
		}
		return list;
	}

	/** Criteria on ColumnAliases picking the entity's UDF columns, or null for none. */
	public Criteria getUDFCriteria() throws Exception {
		return null;
	}

	/** Fills udfFieldsMap from ColumnAliases (COLUMNNAME to ALIASNAME) with getUDFCriteria(). */
	public void setUdfFieldsMap() throws Exception {
		udfFieldsMap = new HashMap<>();
		Criteria criteria = getUDFCriteria();
		if (criteria == null) {
			return;
		}
		for (Row row : DataAccessUtil.rows(DataAccessUtil.getInstance().get("ColumnAliases", criteria), "ColumnAliases")) {
			if (row.get("COLUMNNAME") != null && row.get("ALIASNAME") != null) {
				udfFieldsMap.put(((String) row.get("COLUMNNAME")).toLowerCase(), (String) row.get("ALIASNAME"));
			}
		}
	}

	/** The OD additional fields of a module, by the OD API: "udf_fields" alias to field JSON. */
	public JSONObject getODUdfFieldsJSON(String module) throws Exception {
		JSONObject result = new JSONObject();
		String url = odUrlMap.get("ondemand_url") + "/api/v3/udf_fields";
		int start = 1;
		boolean more = true;
		while (more) {
			String input = new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("start_index", start)
					.put("search_criteria", new JSONObject().put("field", "module").put("condition", "is").put("value", module))).toString();
			JSONObject response = OPtoODMigrationUtil.getInstance().getResponseJSON(url, input, odUrlMap.get("accessToken"), "GET", null, false);
			JSONArray fields = response == null ? null : response.optJSONArray("udf_fields");
			if (fields == null || fields.isEmpty()) {
				break;
			}
			for (int i = 0; i < fields.length(); i++) {
				JSONObject f = fields.getJSONObject(i);
				result.put(f.optString("name"), f);
			}
			JSONObject info = response.optJSONObject("list_info");
			more = info != null && info.optBoolean("has_more_rows");
			start += 100;
		}
		return result;
	}

	public ArrayList<String> getHTMLFieldNames() {
		ArrayList<String> list = new ArrayList<>();
		list.add("description");
		return list;
	}

	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<>();
		list.add("name");
		return list;
	}

	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		return sql;
	}

	/** Whether records are limited to the run's created-time window. */
	public Boolean appendCreatedTimeCriteria() {
		return Boolean.TRUE;
	}

	/**
	 * Makes a value safe as an OD name: drops control characters and the characters
	 * &lt; &gt; " \ that OD names refuse, collapses white space and trims.
	 */
	public String convertToODSDPSafeString(String value) {
		if (value == null) {
			return null;
		}
		return value.replaceAll("[\\p{Cntrl}<>\"\\\\]", " ").replaceAll("\\s+", " ").trim();
	}

	/** Makes a UDF option value valid: no control characters or commas (the option separator), trimmed. */
	public String removeInvalidCharsInUDFOptions(String value) {
		if (value == null) {
			return null;
		}
		String cleaned = value.replaceAll("[\\p{Cntrl},]", " ").replaceAll("\\s+", " ").trim();
		if (!cleaned.equals(value)) {
			logger.log(Level.FINE, "UDF option \"{0}\" changed to \"{1}\"", new Object[]{value, cleaned});
		}
		return cleaned;
	}
}
