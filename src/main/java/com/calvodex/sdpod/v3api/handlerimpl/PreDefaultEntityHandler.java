package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The working core of entity handlers: add, update, delete, get and list of an entity's records on the
 * persistence layer, driven by the entity metadata. Each step is a protected hook a handler may override:
 * input to rows (convertToDO, updateDOForEdit), rows to JSON (convertToJSON, through the entity's
 * transformer), queries (select columns, search criteria, sort, scoping), validation (the entity's validator),
 * listeners before and after each write, field diffs, history rows, partial data of referred records,
 * allowed values of references, _links, metainfo and the history view.
 */
public abstract class PreDefaultEntityHandler extends EntityHandler {
	protected static final String HISTORY_KEY = "HISTORYID";

	/** The convenience operations every entity handler answers. */
	public enum DefaultOperations {
		METAINFO("metainfo"), ALLOWED_VALUES("allowed_values"), ALLOWED_VALUES_FOR_FIELDS("allowed_values_for_fields"),
		LINKS("_links"), HISTORY("history");

		private final String operationName;

		DefaultOperations(String operationName) {
			this.operationName = operationName;
		}

		public String getOperationName() {
			return operationName;
		}

		/** The operation of a convenience operation name, or null when it is none of these. */
		public static DefaultOperations getOperation(String name) {
			for (DefaultOperations op : values()) {
				if (op.operationName.equalsIgnoreCase(name) || op.name().equalsIgnoreCase(name)) {
					return op;
				}
			}
			return null;
		}
	}

	/** Extra history columns: field name to a column of the entity table whose changes the history records. */
	protected final Map<String, String> historyColumns = new LinkedHashMap<>();

	protected PreDefaultEntityHandler(Entity entity) {
		super(entity);
	}

	// ------------------------------------------------------------------ helpers

	protected String getTableName() {
		return entity.getTableName();
	}

	protected String getKeyColumn() {
		return entity.getKeyColumn();
	}

	protected Criteria getKeyCriteria(Object id) {
		return new Criteria(Column.getColumn(getTableName(), getKeyColumn()), id, QueryConstants.EQUAL);
	}

	protected EntityTransformer getTransformer() {
		return entity.getTransformer();
	}

	protected DefaultEntityValidator getValidator() {
		return entity.getValidator();
	}

	protected static Long toLong(Object v) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
	}

	/** The records of this entity under the navigation's parent: criteria on the parent column, or null. */
	protected Criteria getParentCriteria(NavigationInfo navInfo) throws Exception {
		if (navInfo == null || entity.getParentField() == null || navInfo.getParentEntity() == null
				|| !navInfo.getParentEntity().getName().equals(entity.getParentEntityName())) {
			return null;
		}
		Field pf = entity.getParentField();
		return new Criteria(Column.getColumn(pf.getTableName(), pf.getColumnName()), navInfo.getParentId(), QueryConstants.EQUAL);
	}

	private static Criteria and(Criteria a, Criteria b) {
		return a == null ? b : b == null ? a : a.and(b);
	}

	/** The rows of one record (under the parent, when navigation is given); empty when there is none. */
	public DataObject getEntityDO(Long id, NavigationInfo navInfo) throws Exception {
		DataObject dobj = DataAccess.get(getTableName(), and(getKeyCriteria(id), getParentCriteria(navInfo)));
		if (exists(dobj)) {
			for (String table : getDetailTables()) {
				DataObject details = DataAccess.get(table, detailCriteria(table, id));
				if (details.containsTable(table)) {
					dobj.addRow(details.getFirstRow(table));
				}
			}
		}
		return dobj;
	}

	/**
	 * The other tables keyed by the record's id that the entity's fields are stored in (a schedule's details,
	 * an archived request's resolution); additional fields under a udf holder are read apart.
	 */
	protected Set<String> getFieldTables() {
		Set<String> tables = new LinkedHashSet<>();
		for (Field field : entity.getFields()) {
			if (!field.isDummyColumn() && field.getTableName() != null && !getTableName().equalsIgnoreCase(field.getTableName())
					&& !DynamicField.isHeldUDF(field)) {
				tables.add(field.getTableName());
			}
		}
		return tables;
	}

	/** The field tables and the further tables keyed by the record's id (metadata "detail_tables") read with it. */
	protected Set<String> getDetailTables() {
		Set<String> tables = getFieldTables();
		JSONArray more = entity.getMeta().optJSONArray("detail_tables");
		for (int i = 0; more != null && i < more.length(); i++) {
			tables.add(more.getString(i));
		}
		return tables;
	}

	protected Criteria detailCriteria(String table, Object id) {
		return new Criteria(Column.getColumn(table, getKeyColumn()), id, QueryConstants.EQUAL);
	}

	public DataObject getEntityDO(Long id) throws Exception {
		return getEntityDO(id, null);
	}

	protected boolean exists(DataObject dobj) throws Exception {
		return dobj != null && dobj.containsTable(getTableName()) && dobj.getRow(getTableName()) != null;
	}

	@Override
	public boolean isStored(APIRequest apiRequest) throws Exception {
		return exists(getEntityDO(apiRequest.entityId, apiRequest.navigationInfo));
	}

	/** The record of the given id as JSON, or null when absent. */
	public EntityBeanObject get(Long id) throws Exception {
		return get(id, null);
	}

	/** The record of the given id as JSON, from the data object given (read when null); null when absent. */
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
		DataObject d = dobj != null ? dobj : getEntityDO(id);
		Row row = d.containsTable(getTableName()) ? d.getRow(getTableName(), getKeyCriteria(id)) : null;
		return row == null ? null : rowToBean(row, null, null, d);
	}

	// ------------------------------------------------------------------ rows <-> JSON

	protected EntityBeanObject rowToBean(Row row, ListInfo listInfo, NavigationInfo navInfo) throws Exception {
		return rowToBean(row, listInfo, navInfo, null);
	}

	/**
	 * The JSON of one stored row: every stored field through the entity's transformer; additional-field
	 * values from the rows of their tables that were read with it (read apart when none were).
	 */
	protected EntityBeanObject rowToBean(Row row, ListInfo listInfo, NavigationInfo navInfo, DataObject read) throws Exception {
		EntityBeanObject bean = entity.getNewBeanObject();
		EntityTransformer transformer = getTransformer();
		for (Field field : entity.getFields()) {
			if (field.isDummyColumn() || field.isInternal() || !getTableName().equalsIgnoreCase(field.getTableName())) {
				continue;
			}
			Object stored = row.get(field.getColumnName());
			// a multi-select stored as a JSON array text (as input arrays are stored) goes out as that array
			if (field.getFieldType() == FieldType.MULTI_SELECT && stored instanceof String && ((String) stored).startsWith("[")) {
				stored = new JSONArray((String) stored);
			}
			Object value = transformer.getTransformedValue(field, stored, listInfo);
			transformer.putInJSONObject(bean, field, value, listInfo);
		}
		for (Field field : entity.getFields()) {
			if (field.isSubEntityField() && !field.isInternal()) {
				bean.put(field.getName(), readSubEntityField(field, toLong(row.get(getKeyColumn())), navInfo));
			}
		}
		// the fields stored in the record's other tables, from its row there (as read with it, when it was)
		for (String table : getFieldTables()) {
			Criteria ofRecord = detailCriteria(table, row.get(getKeyColumn()));
			Row detail = read != null && read.containsTable(table) ? read.getRow(table, ofRecord) : null;
			if (detail == null) {
				DataObject details = DataAccess.get(table, ofRecord);
				detail = details.containsTable(table) ? details.getRow(table, ofRecord) : null;
			}
			if (detail == null) {
				continue;
			}
			for (Field field : entity.getFields()) {
				if (!field.isDummyColumn() && !field.isInternal() && table.equalsIgnoreCase(field.getTableName())) {
					transformer.putInJSONObject(bean, field, transformer.getTransformedValue(field, detail.get(field.getColumnName()), listInfo), listInfo);
				}
			}
		}
		Field udfHolder = entity.getUDFHolder();
		if (udfHolder != null) {
			bean.put(udfHolder.getName(), UDFValueHandler.readValues(entity, toLong(row.get(getKeyColumn())), read));
		}
		transformer.transformEntityJSON(bean, listInfo, new HashMap<>(), navInfo);
		return bean;
	}

	/**
	 * The records of the referred entity that hold this record's id (Field.isSubEntityField): the child's
	 * record (JSON null when none) for a one-to-one child, an array of records for a collection. A field's
	 * "ref_values" ({field: value}) narrow them to the records with those values, which a child added
	 * through the field gets.
	 */
	protected Object readSubEntityField(Field field, Long id, NavigationInfo navInfo) throws Exception {
		Field refField = field.getRefEntityField();
		APIHandler h = field.getRefEntity().getHandlerInstance();
		if (refField == null || refField.isDummyColumn() || !(h instanceof PreDefaultEntityHandler)) {
			return JSONObject.NULL;
		}
		PreDefaultEntityHandler refHandler = (PreDefaultEntityHandler) h;
		Criteria crit = new Criteria(Column.getColumn(refField.getTableName(), refField.getColumnName()), id, QueryConstants.EQUAL);
		JSONObject refValues = field.getMeta().optJSONObject("ref_values");
		for (String key : refValues == null ? java.util.Collections.<String>emptySet() : refValues.keySet()) {
			Field f = field.getRefEntity().getFieldByName(key);
			crit = crit.and(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), refValues.get(key), QueryConstants.EQUAL));
		}
		DataObject dobj = DataAccess.get(refHandler.getTableName(), crit);
		NavigationInfo nav = new NavigationInfo(entity, id, field, navInfo);
		JSONArray records = new JSONArray();
		if (dobj.containsTable(refHandler.getTableName())) {
			for (Iterator<Row> it = dobj.getRows(refHandler.getTableName()); it.hasNext(); ) {
				records.put(refHandler.rowToBean(it.next(), null, nav));
			}
		}
		if (field.getFieldType() == FieldType.CHILD) {
			return records.length() == 0 ? JSONObject.NULL : records.get(0);
		}
		return records;
	}

	/**
	 * Adds a sub-request for each sub-entity field given in the record (Field.isSubEntityField): a one-to-one
	 * child is updated when the stored record has one, else added under this record; a collection becomes one
	 * sub-request holding the whole records (stored values with the given ones over them) that runSubRequests
	 * writes one by one (update by id, add when no id). Returns whether any was added.
	 */
	protected boolean addSubEntityRequests(APIRequest apiRequest, Long id, EntityBeanObject bean, EntityBeanObject oldBean, java.util.Set<String> givenKeys) throws Exception {
		boolean added = false;
		for (Field field : entity.getFields()) {
			Object value = bean.opt(field.getName());
			Field refField = field.getRefEntityField();
			if (!field.isSubEntityField() || !givenKeys.contains(field.getName()) || refField == null || value == null || value == JSONObject.NULL) {
				continue;
			}
			Entity ref = field.getRefEntity();
			if (field.getFieldType() == FieldType.CHILD) {
				JSONObject stored = oldBean == null ? null : oldBean.optJSONObject(field.getName());
				Long childId = stored == null ? null : toLong(stored.opt("id"));
				JSONObject data = new JSONObject(value.toString());
				data.remove("id");
				if (childId == null) {
					data.put(refField.getName(), new JSONObject().put("id", id));
					JSONObject refValues = field.getMeta().optJSONObject("ref_values");
					for (String key : refValues == null ? java.util.Collections.<String>emptySet() : refValues.keySet()) {
						data.put(key, refValues.get(key));
					}
				}
				APIRequest sub = apiRequest.addSubRequest(field, new InputData(data, ref, childId, true), apiRequest.requestPolicy.skipAuthorization);
				sub.operation = childId == null ? EntityOperation.ADD : EntityOperation.UPDATE;
			} else {
				APIHandler h = ref.getHandlerInstance();
				JSONArray given = (JSONArray) value;
				JSONArray records = new JSONArray();
				for (int i = 0; i < given.length(); i++) {
					JSONObject element = given.getJSONObject(i);
					EntityBeanObject stored = element.has("id") && h instanceof PreDefaultEntityHandler ? ((PreDefaultEntityHandler) h).get(toLong(element.get("id"))) : null;
					records.put(stored != null ? stored.merge(element) : element);
				}
				APIRequest sub = apiRequest.addSubRequest(field, new InputData(new JSONObject().put(ref.getPluralName(), records), ref, null), apiRequest.requestPolicy.skipAuthorization);
				sub.operation = EntityOperation.UPDATE;
				sub.setTransientValue(SUB_ENTITY_INPUT, given);
			}
			added = true;
		}
		return added;
	}

	/** Transient value of a collection sub-request: the records as given. */
	protected static final String SUB_ENTITY_INPUT = "sub_entity_input";

	/**
	 * Writes the given records of a collection sub-request: update by id, add (under the parent) when no id.
	 * A collection whose field says "replace" (a workflow's statements and connectors, given whole) then
	 * deletes its stored records that were not given.
	 */
	private void runCollectionSubRequest(APIRequest apiRequest, APIRequest sub, Long id, EntityMessages em) throws Exception {
		JSONArray given = (JSONArray) sub.getTransientValue(SUB_ENTITY_INPUT);
		Field refField = sub.subRequestField.getRefEntityField();
		java.util.Set<Long> kept = new java.util.HashSet<>();
		for (int i = 0; i < given.length(); i++) {
			JSONObject data = new JSONObject(given.getJSONObject(i).toString());
			Long eid = data.has("id") ? toLong(data.remove("id")) : null;
			// The parent field of a child entity is set from the navigation under this record.
			if (eid == null && refField != sub.entity.getParentField()) {
				data.put(refField.getName(), new JSONObject().put("id", id));
			}
			APIRequest one = runCollectionRecord(apiRequest, sub, data, eid, eid == null ? EntityOperation.ADD : EntityOperation.UPDATE, em);
			// a record not written (null) keeps the stored ones from being taken out
			kept.add(one.er != null && one.er.getFirstFailure() != null ? null : eid != null ? eid : one.entityId);
		}
		boolean replace = sub.subRequestField.getMeta().optBoolean("replace") && !kept.contains(null);
		JSONArray stored = replace ? (JSONArray) readSubEntityField(sub.subRequestField, id, apiRequest.navigationInfo) : new JSONArray();
		for (int i = 0; i < stored.length(); i++) {
			Long eid = toLong(stored.getJSONObject(i).get("id"));
			if (!kept.contains(eid)) {
				runCollectionRecord(apiRequest, sub, new JSONObject(), eid, EntityOperation.DELETE, em);
			}
		}
	}

	private APIRequest runCollectionRecord(APIRequest apiRequest, APIRequest sub, JSONObject data, Long eid, EntityOperation operation, EntityMessages em) {
		APIRequest one = APIRequest.getInstance(new InputData(data, sub.entity, eid, true), sub.navigationInfo, true, operation, false, sub.userId);
		one.roles.addAll(sub.roles);
		one.requestPolicy.skipAuthorization = sub.requestPolicy.skipAuthorization;
		one.parentRequest = apiRequest;
		one.subRequestField = sub.subRequestField;
		one.getAPIHandler().handleAPICall(one);
		sub.er = one.er;
		if (one.er != null && one.er.getFirstFailure() != null) {
			Message m = one.er.getFirstFailure();
			em.addFailure(m.getErrorCode(), m.getMessage(), sub.subRequestField.getName());
		}
		return one;
	}

	/** The record in the data object as JSON. */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		Row row = dobj.getFirstRow(getTableName());
		if (row == null) {
			return null;
		}
		// A single record is rendered without list info (transformers tell it from a list row by that) unless the call gave one.
		ListInfo listInfo = apiRequest.inputData != null && apiRequest.inputData.listInfoObj != null && !apiRequest.inputData.listInfoObj.isEmpty() ? apiRequest.inputData.listInfoObj : null;
		EntityBeanObject bean = rowToBean(row, listInfo, apiRequest.navigationInfo, dobj);
		if ("_links".equals(apiRequest.convenienceOperationName) || (listInfo != null && listInfo.optBoolean("include_links"))) {
			bean.put("_links", getLinks(toLong(row.get(getKeyColumn())), apiRequest, bean, false, null));
		}
		return bean;
	}

	/** The column value of a JSON input value of the field (a reference gives its id). */
	protected Object toColumnValue(Field field, Object value) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (field.getFieldType() == FieldType.ENTITY) {
			if (value instanceof JSONObject) {
				return field.getRefEntity() != null ? APIFrameworkUtil.getIDForUniqueValue(field.getRefEntity(), (JSONObject) value)
						: toLong(((JSONObject) value).opt("id"));
			}
			return toLong(value);
		}
		if (field.getFieldType() == FieldType.DATE && value instanceof JSONObject) {
			return toLong(((JSONObject) value).opt("value"));
		}
		if (field.getFieldType() == FieldType.JSON) {
			return value.toString();
		}
		try {
			return getTransformer().getValueToStore(field, value);
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, field.getName());
		}
	}

	/** Sets the row's columns from the input record's fields that are stored in the entity table. */
	protected void fillRow(Row row, EntityBeanObject bean) throws Exception {
		for (Field field : entity.getFields()) {
			if (!bean.has(field) || field.isDummyColumn() || "id".equals(field.getName())
					|| !getTableName().equalsIgnoreCase(field.getTableName())) {
				continue;
			}
			row.set(field.getColumnName(), toColumnValue(field, bean.opt(field)));
		}
	}

	/** A new data object holding the row of the record to add. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row(getTableName());
		for (Field field : entity.getFields()) {
			if (field.getMeta().has("default") && !field.isDummyColumn() && getTableName().equalsIgnoreCase(field.getTableName())) {
				row.set(field.getColumnName(), toColumnValue(field, field.getMeta().get("default")));
			}
		}
		fillRow(row, bean);
		NavigationInfo nav = apiRequest.navigationInfo;
		if (nav != null && entity.getParentField() != null && nav.getParentEntity().getName().equals(entity.getParentEntityName())) {
			row.set(entity.getParentField().getColumnName(), nav.getParentId());
		}
		dobj.addRow(row);
		return dobj;
	}

	/** Applies the record being updated to its stored rows: the fields whose values differ from the stored record's. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		Row row = dobj.getFirstRow(getTableName());
		fillRow(row, getChangedFields(apiRequest));
		dobj.updateRow(row);
	}

	/** The fields of the record being updated whose values differ from the stored record's (authInfo.oldBean). */
	protected EntityBeanObject getChangedFields(APIRequest apiRequest) {
		EntityBeanObject record = apiRequest.inputData.getCurrentBeanObject();
		EntityBeanObject stored = apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
		EntityBeanObject changed = entity.getNewBeanObject();
		for (String key : record.keySet()) {
			if (stored == null || !EntityBeanUtil.sameValue(record.opt(key), stored.opt(key))) {
				changed.put(key, record.opt(key));
			}
		}
		return changed;
	}

	// ------------------------------------------------------------------ partial data

	/** The partial JSON of a record (metadata "partial" fields; references as their partial data), or null. */
	public EntityBeanObject getPartialData(Long id) throws Exception {
		if (id == null) {
			return null;
		}
		DataObject dobj = getEntityDO(id);
		return exists(dobj) ? toPartial(dobj.getFirstRow(getTableName())) : null;
	}

	protected EntityBeanObject toPartial(Row row) throws Exception {
		EntityBeanObject bean = entity.getNewBeanObject();
		bean.setPartialObject(true);
		for (Field f : EntityFields.getPartialFields(entity)) {
			if (f.isDummyColumn()) {
				continue;
			}
			Object v = row.get(f.getColumnName());
			if (f.getFieldType() == FieldType.ENTITY && v != null && f.getRefEntity() != null && f.getRefEntity() != entity) {
				JSONObject ref = APIFrameworkUtil.getRefEntityPartialData(f.getRefEntity(), toLong(v));
				bean.put(f.getName(), ref != null ? ref : new JSONObject().put("id", v));
			} else if (f.getFieldType() == FieldType.ENTITY) {
				bean.put(f.getName(), v == null ? JSONObject.NULL : new JSONObject().put("id", v));
			} else {
				bean.put(f.getName(), getTransformer().getTransformedValue(f, v, null));
			}
		}
		return bean;
	}

	/** Partial JSON of every record whose field has one of the values. */
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		Field field = entity.getFieldByName(fieldName);
		if (field == null || field.isDummyColumn()) {
			throw new SDPAPIException(4001, fieldName);
		}
		Object[] values = new Object[valArr.length];
		for (int i = 0; i < valArr.length; i++) {
			values[i] = toColumnValue(field, valArr[i]);
		}
		DataObject dobj = DataAccess.get(getTableName(), new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), values, QueryConstants.IN));
		JSONArray arr = new JSONArray();
		if (dobj.containsTable(getTableName())) {
			for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext(); ) {
				arr.put(toPartial(it.next()));
			}
		}
		return arr;
	}

	/** Partial JSON of the first record whose field has the value, or null. */
	public JSONObject getPartialData(Object value, String fieldName) throws Exception {
		JSONArray arr = getPartialData(new Object[]{value}, fieldName);
		return arr.length() == 0 ? null : arr.getJSONObject(0);
	}

	/** The first record (in key order) whose JSON the rule matches, or null. */
	public EntityBeanObject searchAndGet(Rule rule) throws Exception {
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		sq.addSelectColumn(Column.getColumn(getTableName(), "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn(getTableName(), getKeyColumn()), true));
		DataObject dobj = DataAccess.get(sq);
		if (dobj.containsTable(getTableName())) {
			for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext(); ) {
				EntityBeanObject bean = rowToBean(it.next(), null, null);
				if (rule == null || rule.evaluate(bean)) {
					return bean;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ operations

	/** Reads the parent record of a child request (4007 when it does not exist) and keeps it in the navigation. */
	protected void loadParent(APIRequest apiRequest) throws Exception {
		NavigationInfo nav = apiRequest.navigationInfo;
		// no parent id: the allowed values of a field of a new record (a form), which has no record to read
		if (nav == null || nav.getParentBean() != null || nav.getParentId() == null) {
			return;
		}
		APIHandler ph = nav.getParentEntity().getHandlerInstance();
		if (ph instanceof PreDefaultEntityHandler) {
			PreDefaultEntityHandler parentHandler = (PreDefaultEntityHandler) ph;
			DataObject pdo = parentHandler.getEntityDO(nav.getParentId(), nav.getGrandParentInfo());
			if (!parentHandler.exists(pdo)) {
				throw new SDPAPIException("sdp.api.parent.not.found", new Object[]{nav.getParentEntity().getName()}, 4007, nav.getParentEntity().getName());
			}
			nav.setParentBean(parentHandler.rowToBean(pdo.getFirstRow(parentHandler.getTableName()), null, nav.getGrandParentInfo(), pdo));
		}
	}

	protected AuthInfo newAuthInfo(APIRequest apiRequest, EntityBeanObject oldBean) {
		AuthInfo info = new AuthInfo(apiRequest.operation, apiRequest.navigationInfo, oldBean);
		info.originalEntity = entity;
		info.isGetList = apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null;
		info.setFromLinks("_links".equals(apiRequest.convenienceOperationName));
		// A convenience operation is authorized by its name, as APIFrameworkUtil.getAuthInfoForCustomOperation names it.
		if (apiRequest.convenienceOperationName != null) {
			info.operationName = apiRequest.convenienceOperationName;
		}
		if (apiRequest.navigationInfo != null) {
			info.referringField = apiRequest.navigationInfo.getRefField();
		}
		apiRequest.authInfo = info;
		return info;
	}

	/** Whether an operation on a record of a child entity under this record (in the request's path) is allowed; the default allows it. */
	public boolean isChildEntityOperationAuthorized(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return true;
	}

	/** A read under a parent's path (but its metainfo) needs the parent's leave too: the child handlers leave such a GET to the parent. */
	@Override
	protected void checkAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		super.checkAuthorization(info, eob, apiRequest);
		APIHandler ph = apiRequest.navigationInfo == null || apiRequest.requestPolicy.skipAuthorization ? null : apiRequest.navigationInfo.getParentEntity().getHandlerInstance();
		if (apiRequest.operation == EntityOperation.GET && DefaultOperations.getOperation(apiRequest.convenienceOperationName) != DefaultOperations.METAINFO
				&& ph instanceof PreDefaultEntityHandler && !((PreDefaultEntityHandler) ph).isChildEntityOperationAuthorized(info, eob, apiRequest)) {
			throw new SDPAPIException("sdp.api.not.authorized", 4002);
		}
	}

	/** A read-only copy of a stored record, as listeners get it. */
	protected static EntityBeanObject readOnly(EntityBeanObject bean) {
		EntityBeanObject copy = bean.clone();
		copy.markreadonly(true);
		return copy;
	}

	protected void fireListeners(EntityEvent event, boolean before) throws Exception {
		for (EntityListener l : entity.getListeners()) {
			if (before) {
				l.beforeDBEvent(event);
			} else {
				l.afterDBEvent(event);
			}
		}
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		responseOf(apiRequest);
		loadParent(apiRequest);
		DefaultOperations op = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		if (op == DefaultOperations.ALLOWED_VALUES && apiRequest.operation == EntityOperation.GET) {
			return apiRequest.convenienceOperationParam != null ? forwardAllowedValues(apiRequest) : handleAllowedValues(apiRequest);
		}
		if (apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null && apiRequest.convenienceOperationName != null && apiRequest.navigationInfo == null) {
			// "/<entity path>/<reference field>" read for the referred entity (e.g. /changes/stage): that field's allowed values
			Entity referring = Entity.getByPath(apiRequest.firstTokenInPath);
			Field refField = referring == null || referring == entity ? null : referring.getFieldByName(apiRequest.convenienceOperationName);
			if (refField != null && refField.getRefEntity() == entity) {
				apiRequest.navigationInfo = new NavigationInfo(referring, null, refField, null);
				return handleAllowedValues(apiRequest);
			}
		}
		if ("list_view_filters".equals(apiRequest.convenienceOperationName) && apiRequest.entityId == null && apiRequest.operation == EntityOperation.GET) {
			apiRequest.er.setData(com.calvodex.servicedesk.customfilter.util.CustomFilterUtil.getInstance().getListViewFilters(entity, apiRequest.userId));
			return new APIResult(apiRequest.er);
		}
		if (op == DefaultOperations.METAINFO && apiRequest.operation == EntityOperation.GET) {
			checkAuthorization(newAuthInfo(apiRequest, null), null, apiRequest);
			apiRequest.er.setData(getMetaInfoFor(apiRequest));
			return new APIResult(apiRequest.er);
		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * /{entity}/{id}/allowed_values/{field}: the allowed values of a reference field of the record, answered
	 * by the referred entity's handler under this record (4007 when there is no such record); without an id
	 * (/{entity}/allowed_values/{field}) those of the field of a new record, with no current record.
	 */
	protected APIResult forwardAllowedValues(APIRequest apiRequest) throws Exception {
		Field field = entity.getFieldByName(apiRequest.convenienceOperationParam);
		if (field == null || field.getRefEntity() == null) {
			throw new SDPAPIException(4001, apiRequest.convenienceOperationParam);
		}
		InputData data = new InputData(field.getRefEntity(), apiRequest.inputData != null ? apiRequest.inputData.listInfoObj : null);
		// the referred handler reads the record as its current bean, as when the record's write checks the value
		data.setCurrentBeanObject(apiRequest.entityId == null ? null : convertToJSON(apiRequest, getEntityDO(apiRequest.entityId, apiRequest.navigationInfo)));
		NavigationInfo nav = new NavigationInfo(entity, apiRequest.entityId, field, apiRequest.navigationInfo);
		APIRequest sub = APIRequest.getInstance(data, nav, apiRequest.isInternalReq, EntityOperation.GET, false, apiRequest.userId);
		sub.roles.addAll(apiRequest.roles);
		sub.requestPolicy.skipAuthorization = apiRequest.requestPolicy.skipAuthorization;
		sub.requestPolicy.fromClient = apiRequest.requestPolicy.fromClient;
		sub.convenienceOperationName = DefaultOperations.ALLOWED_VALUES.getOperationName();
		sub.getAPIHandler().handleAPICall(sub);
		apiRequest.er = sub.er;
		return sub.result;
	}

	/** Whether a reference of this entity's records offers, as its allowed values, what the referred entity's list shows. */
	protected boolean referencesOfferTheList() {
		return false;
	}

	/**
	 * The records of this entity the referring field (the navigation's field) may take, as partial data. They are
	 * read under the check of the entity's list; the allowed values of the entity itself (no referring field, or
	 * under its parent: that parent's records only) under the list's scope too.
	 */
	protected APIResult handleAllowedValues(APIRequest apiRequest) throws Exception {
		checkAuthorization(newAuthInfo(apiRequest, null), null, apiRequest);
		NavigationInfo nav = apiRequest.navigationInfo;
		Field referringField = nav != null ? nav.getRefField() : null;
		ListInfo listInfo = apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo();
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		addSelectColumnsToSelectQuery(sq, listInfo);
		ArrayList<Join> joins = new ArrayList<>();
		Criteria parent = getParentCriteria(nav);
		Criteria crit = and(and(getSearchCriteria(listInfo, sq), parent), nav == null ? null : getCriteriaForAllowedValues(nav.getParentEntity(), referringField, nav.getParentId(), null, null, apiRequest));
		crit = getBaseCriteriaForAllowedValues(crit, nav != null ? nav.getParentEntity() : null, referringField,
				nav != null ? nav.getParentId() : null, null, null, joins, apiRequest);
		crit = modifyCriteriaForReferEntityAllowedValues(crit, entity, nav != null ? nav.getParentId() : null,
				referringField, null, null, joins, apiRequest);
		for (Join j : joins) {
			sq.addJoin(j);
		}
		if (crit != null) {
			sq.setCriteria(crit);
		}
		APIHandler referring = nav == null ? null : nav.getParentEntity().getHandlerInstance();
		if (nav == null || parent != null || referring instanceof PreDefaultEntityHandler && ((PreDefaultEntityHandler) referring).referencesOfferTheList()) {
			applyScopingRulesForSelectQuery(sq, apiRequest);
			applyEntityScope(sq);
		}
		handleSortField(listInfo, sq);
		int rowCount = listInfo.getRowCount();
		sq.setRange(new Range(listInfo.getStartIndex(), rowCount + 1));
		DataObject dobj = DataAccess.get(sq);
		JSONArray values = new JSONArray();
		if (dobj.containsTable(getTableName())) {
			for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext() && values.length() < rowCount; ) {
				values.put(toPartial(it.next()));
			}
		}
		listInfo.setResult(values.length(), dobj.containsTable(getTableName()) && dobj.size(getTableName()) > rowCount, null);
		com.calvodex.sdpod.v3api.AllowedValues av = new com.calvodex.sdpod.v3api.AllowedValues(
				referringField != null ? referringField.getName() : entity.getName(), values, listInfo);
		apiRequest.er = av;
		return new APIResult(av);
	}

	/** A validator of rules (criteria) over records of the module entity. */
	public com.calvodex.sdpod.v3api.rulevalidator.RuleValidator getRuleValidatorInstance(Entity moduleEntity, NavigationInfo navigationInfo, EntityBeanObject bean) {
		return new com.calvodex.sdpod.v3api.rulevalidator.RuleValidator(moduleEntity, bean);
	}

	/** The objects of the array sorted by the string value of a key (case-insensitive); objects without it last. */
	protected static JSONArray sortObjects(JSONArray arr, String key) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			list.add(arr.getJSONObject(i));
		}
		list.sort((a, b) -> {
			String x = a.has(key) && !a.isNull(key) ? String.valueOf(a.get(key)) : null;
			String y = b.has(key) && !b.isNull(key) ? String.valueOf(b.get(key)) : null;
			return x == null ? (y == null ? 0 : 1) : y == null ? -1 : x.compareToIgnoreCase(y);
		});
		return new JSONArray(list);
	}

	@Override
	protected APIResult handleAdd(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		checkAuthorization(newAuthInfo(apiRequest, null), bean, apiRequest);
		DefaultEntityValidator validator = getValidator();
		validator.fillUdfDefaultValues(bean);
		validator.validateAndPreProcess(null, bean);
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(null, bean);
		EntityMessages em = new EntityMessages();
		fireListeners(new EntityEvent(EventType.ADD, apiRequest, null, bean, diff, em), true);
		DataObject dobj = convertToDO(apiRequest);
		DataAccess.add(dobj);
		Long id = toLong(dobj.getFirstValue(getTableName(), getKeyColumn()));
		apiRequest.entityId = id;
		apiRequest.inputData.setEntityId(id);
		em.setId(id);
		EntityBeanObject result = null;
		try {
			UDFValueHandler.writeValues(entity, id, bean);
			DataObject newDO = getEntityDO(id);
			result = convertToJSON(apiRequest, newDO);
			addHistoryForOperation(id, "add", null, newDO, null, apiRequest.navigationInfo, null, result);
			boolean subEntities = addSubEntityRequests(apiRequest, id, bean, null, bean.keySet());
			runSubRequests(apiRequest, id, em);
			throwFirstFailure(em.getFirstFailure());
			if (subEntities) {
				result = convertToJSON(apiRequest, getEntityDO(id));
			}
			fireListeners(new EntityEvent(EventType.ADD, apiRequest, null, result, diff, em), false);
		} catch (Exception e) {
			// a step after the write failed (a sub-record too): the sub-records written for the new record and the
			// record itself are removed as a delete removes them, so the failed add is not kept
			for (APIRequest sub : apiRequest.subRequest == null ? java.util.Collections.<APIRequest>emptyList() : apiRequest.subRequest) {
				Object written = readSubEntityField(sub.subRequestField, id, null);
				JSONArray records = written instanceof JSONArray ? (JSONArray) written : new JSONArray().put(written);
				for (int i = 0; i < records.length(); i++) {
					if (records.get(i) instanceof EntityBeanObject) {
						PreDefaultEntityHandler h = (PreDefaultEntityHandler) sub.subRequestField.getRefEntity().getHandlerInstance();
						h.removeRecord(h.getEntityDO(((EntityBeanObject) records.get(i)).getId()), apiRequest, (EntityBeanObject) records.get(i));
					}
				}
			}
			// the record is removed as it was rendered, or as given when its rendering failed: it is not rendered again
			EntityBeanObject added = result != null ? result : bean.clone();
			added.setId(id);
			removeRecord(getEntityDO(id), apiRequest, added);
			apiRequest.entityId = null;
			throw e;
		}
		sysLog(result, EntityOperation.ADD, diff);
		apiRequest.er.setData(result);
		apiRequest.er.addMessages(em);
		return new APIResult(apiRequest.er);
	}

	@Override
	protected APIResult handleUpdate(APIRequest apiRequest) throws Exception {
		Long id = apiRequest.entityId;
		if (id == null) {
			throw new SDPAPIException("sdp.api.id.required", 4001, "id");
		}
		DataObject oldDO = getEntityDO(id, apiRequest.navigationInfo);
		if (!exists(oldDO)) {
			throw new SDPAPIException(4007, "id");
		}
		EntityBeanObject oldBean = convertToJSON(apiRequest, oldDO);
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		if (!input.has("id")) {
			input.put("id", id);
		}
		java.util.Set<String> givenKeys = new java.util.HashSet<>(input.keySet());
		// a field that cannot be changed is checked as stored (e.g. the module a workflow's licence check reads)
		EntityBeanObject authBean = input;
		for (Field f : entity.getFields()) {
			if (f.isNonEditable() && input.has(f.getName()) && oldBean.has(f.getName())) {
				authBean = authBean == input ? input.clone() : authBean;
				authBean.put(f.getName(), oldBean.get(f.getName()));
			}
		}
		checkAuthorization(newAuthInfo(apiRequest, oldBean), authBean, apiRequest);
		DefaultEntityValidator validator = getValidator();
		// The validator sees the whole record as it will be (stored values with the given ones over
		// them); what it sets, changes or takes out of the record goes into the input.
		// The stored record is rendered for it as for an internal call: not masked as for a client (a platform-AI key).
		EntityBeanObject stored = oldBean;
		if (!apiRequest.isInternalReq) {
			apiRequest.isInternalReq = true;
			try {
				stored = convertToJSON(apiRequest, oldDO);
			} finally {
				apiRequest.isInternalReq = false;
			}
		}
		EntityBeanObject toValidate = stored.clone().merge(input);
		validator.validateAndPreProcess(stored, toValidate);
		for (String key : new java.util.ArrayList<>(input.keySet())) {
			if (!toValidate.has(key)) {
				input.remove(key);
			}
		}
		for (String key : toValidate.keySet()) {
			if (input.has(key) || !String.valueOf(toValidate.opt(key)).equals(String.valueOf(stored.opt(key)))) {
				input.put(key, toValidate.opt(key));
			}
		}
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, input);
		EntityMessages em = new EntityMessages(id);
		EntityBeanObject merged = oldBean.clone().merge(input);
		java.util.Set<String> given = new java.util.HashSet<>(diff.keySet());
		fireListeners(new EntityEvent(EventType.UPDATE, apiRequest, readOnly(oldBean), merged, diff, em), true);
		// The handlers get the record as it will be stored: the stored values with the input and the fields
		// the before-listeners set (workflows, business rules ...) over them; a given field a listener took
		// out of the input stays out. updateDOForEdit writes the fields that differ from the stored ones.
		input.trackUserGivenJSONKeys(false);
		for (String key : merged.keySet()) {
			if (!given.contains(key) || input.has(key)) {
				input.put(key, merged.opt(key));
			}
		}
		input.trackUserGivenJSONKeys(true);
		DataObject newDO = (DataObject) oldDO.clone();
		updateDOForEdit(apiRequest, newDO);
		handleHTMLContent(input, newDO, apiRequest, diff);
		EntityBeanObject result;
		JSONObject oldValues = UDFValueHandler.readValues(entity, id, oldDO);
		// the stored child records of each sub-request, read before it runs
		Map<APIRequest, DataObject> oldChildren = new LinkedHashMap<>();
		try {
			DataAccess.update(newDO);
			UDFValueHandler.writeValues(entity, id, input);
			newDO = getEntityDO(id);
			result = convertToJSON(apiRequest, newDO);
			boolean subEntities = addSubEntityRequests(apiRequest, id, input, oldBean, givenKeys);
			for (APIRequest sub : apiRequest.subRequest == null ? java.util.Collections.<APIRequest>emptyList() : apiRequest.subRequest) {
				DataObject children = DataAccess.constructDataObject();
				for (EntityBeanObject child : subRecords(sub, id)) {
					children.append(((PreDefaultEntityHandler) sub.subRequestField.getRefEntity().getHandlerInstance()).getEntityDO(child.getId()));
				}
				oldChildren.put(sub, children);
			}
			runSubRequests(apiRequest, id, em);
			throwFirstFailure(em.getFirstFailure());
			addHistoryForOperation(id, "edit", null, newDO, oldDO, apiRequest.navigationInfo, oldBean, result);
			if (subEntities) {
				result = convertToJSON(apiRequest, getEntityDO(id));
			}
			fireListeners(new EntityEvent(EventType.UPDATE, apiRequest, readOnly(oldBean), result, diff, em), false);
		} catch (Exception e) {
			// the write or a step after it failed (its rendering, a given child record too): the record, its additional-field
			// values and the child records of its sub-requests are put back as they were, so the failed update is not kept:
			// a child it added is removed, the stored rows of the others are written back (one it removed is added again with its id)
			for (Map.Entry<APIRequest, DataObject> sub : oldChildren.entrySet()) {
				for (EntityBeanObject child : subRecords(sub.getKey(), id)) {
					PreDefaultEntityHandler h = (PreDefaultEntityHandler) sub.getKey().subRequestField.getRefEntity().getHandlerInstance();
					if (sub.getValue().getRow(h.getTableName(), h.getKeyCriteria(child.getId())) == null) {
						h.removeRecord(h.getEntityDO(child.getId()), apiRequest, child);
					}
				}
				oldDO.append(sub.getValue());
			}
			for (String table : oldDO.getTableNames()) {
				for (Iterator<Row> it = oldDO.getRows(table); it.hasNext(); ) {
					oldDO.updateRow(it.next()); // written back even though it was read unchanged
				}
			}
			DataAccess.update(oldDO);
			UDFValueHandler.writeValues(entity, id, oldValues);
			throw e;
		}
		sysLog(result, EntityOperation.UPDATE, diff);
		apiRequest.er.setData(result);
		apiRequest.er.addMessages(em);
		return new APIResult(apiRequest.er);
	}

	/** The records stored now under the sub-request's field of the record; none for a sub-request without a field. */
	private List<EntityBeanObject> subRecords(APIRequest sub, Long id) throws Exception {
		Object read = sub.subRequestField == null ? null : readSubEntityField(sub.subRequestField, id, null);
		JSONArray records = read instanceof JSONArray ? (JSONArray) read : new JSONArray().put(read);
		List<EntityBeanObject> out = new ArrayList<>();
		for (int i = 0; i < records.length(); i++) {
			if (records.opt(i) instanceof EntityBeanObject) {
				out.add((EntityBeanObject) records.get(i));
			}
		}
		return out;
	}

	/** A failure among the messages (a sub-record that could not be written) fails the add or update as well. */
	protected static void throwFirstFailure(Message m) throws SDPAPIException {
		if (m != null) {
			throw new SDPAPIException(m.getMessage(), m.getErrorCode(), m.getField());
		}
	}

	/** The ids a delete or another bulk operation is for: the path id, or input/parameter "ids". */
	protected Long[] getRequestedIds(APIRequest apiRequest) throws SDPAPIException {
		if (apiRequest.entityId != null) {
			return new Long[]{apiRequest.entityId};
		}
		List<Long> ids = new ArrayList<>();
		String param = apiRequest.getParameter("ids");
		if (param != null) {
			for (String s : param.split(",")) {
				if (!s.trim().isEmpty()) {
					ids.add(requestedId(s));
				}
			}
		}
		JSONArray arr = apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().optJSONArray("ids") : null;
		for (int i = 0; arr != null && i < arr.length(); i++) {
			ids.add(requestedId(arr.get(i)));
		}
		return ids.toArray(new Long[0]);
	}

	/** One of the requested ids; a non-numeric one is refused (4001). */
	private static Long requestedId(Object value) throws SDPAPIException {
		try {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, "ids");
		}
	}

	@Override
	protected APIResult handleDeleteOperation(APIRequest apiRequest) throws Exception {
		Long[] ids = getRequestedIds(apiRequest);
		if (ids.length == 0) {
			throw new SDPAPIException("sdp.api.id.required", 4001, "id");
		}
		apiRequest.inputData.setEntityIDs(ids);
		apiRequest.setIsBulkOperation(ids.length > 1);
		for (int i = 0; i < ids.length; i++) {
			apiRequest.inputData.setCurrentIndex(i);
			EntityMessages em = new EntityMessages(ids[i]);
			try {
				deleteOne(apiRequest, ids[i], em);
			} catch (SDPAPIException e) {
				if (ids.length == 1) {
					throw e;
				}
				em.addFailure(e);
			}
			apiRequest.er.addMessages(em);
		}
		return new APIResult(apiRequest.er);
	}

	protected void deleteOne(APIRequest apiRequest, Long id, EntityMessages em) throws Exception {
		DataObject oldDO = getEntityDO(id, apiRequest.navigationInfo);
		if (!exists(oldDO)) {
			throw new SDPAPIException(4007, "id");
		}
		EntityBeanObject oldBean = convertToJSON(apiRequest, oldDO);
		checkAuthorization(newAuthInfo(apiRequest, oldBean), oldBean, apiRequest);
		// "mark_before_delete": markAsDeleted runs first and handleDelete then acts on what it decided.
		boolean markFirst = entity.getMeta().optBoolean("mark_before_delete", false);
		boolean markOnly = !markFirst && entity.getMeta().has("trash_field");
		EventType type = markOnly ? EventType.MARKED_AS_DELETED : EventType.DELETE;
		fireListeners(new EntityEvent(type, apiRequest, readOnly(oldBean), null, null, em), true);
		if (markOnly) {
			markAsDeleted(entity, new Long[]{id}, Arrays.asList(apiRequest));
		} else {
			removeRecord(oldDO, apiRequest, oldBean);
		}
		addHistoryForOperation(id, "delete", null, null, oldDO, apiRequest.navigationInfo, oldBean, null);
		fireListeners(new EntityEvent(type, apiRequest, readOnly(oldBean), null, null, em), false);
		sysLog(oldBean, EntityOperation.DELETE, null);
	}

	/** Removes the record as a delete does: marked first where the entity says "mark_before_delete", then handleDelete. */
	protected void removeRecord(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		if (entity.getMeta().optBoolean("mark_before_delete", false)) {
			markAsDeleted(entity, new Long[]{entityJSON.getId()}, Arrays.asList(apiRequest));
		}
		handleDelete(entityDO, apiRequest, entityJSON);
	}

	/** Removes the record's rows. */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		Long id = toLong(entityDO.getFirstValue(getTableName(), getKeyColumn()));
		DataAccess.delete(getKeyCriteria(id));
	}

	/** Flags the records as deleted (the boolean metadata "trash_field") instead of removing them. */
	protected void markAsDeleted(final Entity entity, final Long[] ids, final List<APIRequest> reqList) throws SDPAPIException {
		Field trash = entity.getFieldByName(entity.getMeta().optString("trash_field", null));
		if (trash == null || trash.isDummyColumn()) {
			throw new SDPAPIException("sdp.api.trash.not.supported", 4002);
		}
		try {
			DataObject dobj = DataAccess.get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), ids, QueryConstants.IN));
			if (!dobj.containsTable(entity.getTableName())) {
				return;
			}
			for (Iterator<Row> it = dobj.getRows(entity.getTableName()); it.hasNext(); ) {
				Row r = it.next();
				r.set(trash.getColumnName(), Boolean.TRUE);
				dobj.updateRow(r);
			}
			DataAccess.update(dobj);
		} catch (Exception e) {
			throw new SDPAPIException(e.getMessage(), 4004);
		}
	}

	@Override
	protected APIResult handleGet(APIRequest apiRequest) throws Exception {
		Long id = apiRequest.entityId;
		// a record read on its own goes through the one-argument form, which handlers refine (archived requests read files)
		DataObject dobj = apiRequest.navigationInfo == null ? getEntityDO(id) : getEntityDO(id, apiRequest.navigationInfo);
		if (!exists(dobj)) {
			throw new SDPAPIException(4007, "id");
		}
		EntityBeanObject bean = convertToJSON(apiRequest, dobj);
		checkAuthorization(newAuthInfo(apiRequest, bean), bean, apiRequest);
		if (DefaultOperations.getOperation(apiRequest.convenienceOperationName) == DefaultOperations.HISTORY) {
			JSONArray history = getHistory(id);
			ListInfo li = new ListInfo();
			li.put("total_count", history.length());
			apiRequest.er = new com.calvodex.sdpod.v3api.ListResponse("history", history, li, new EntityMessages(id), history.length(), false);
			return new APIResult(apiRequest.er);
		}
		apiRequest.er.setData(bean);
		return new APIResult(apiRequest.er);
	}

	@Override
	protected APIResult handleGetList(APIRequest apiRequest) throws Exception {
		checkAuthorization(newAuthInfo(apiRequest, null), null, apiRequest);
		ListInfo listInfo = apiRequest.inputData.listInfoObj;
		if (listInfo == null) {
			listInfo = new ListInfo();
			apiRequest.inputData.listInfoObj = listInfo;
		}
		int rowCount = listInfo.getRowCount();
		int start = listInfo.getStartIndex();
		SelectQuery sq = buildListQuery(apiRequest, listInfo);
		sq.setRange(new Range(start, rowCount + 1));
		DataObject dobj = DataAccess.get(sq);
		List<Row> rows = new ArrayList<>();
		if (dobj.containsTable(getTableName())) {
			for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext(); ) {
				rows.add(it.next());
			}
		}
		boolean hasMore = rows.size() > rowCount;
		if (hasMore) {
			rows = rows.subList(0, rowCount);
		}
		Map<Long, Object[]> resultObj = new LinkedHashMap<>();
		for (Row r : rows) {
			List<String> cols = r.getColumns();
			Object[] values = new Object[cols.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = r.get(cols.get(i));
			}
			resultObj.put(toLong(r.get(getKeyColumn())), values);
		}
		getTransformer().initListRendering(apiRequest, resultObj);
		List<JSONObject> beans = new ArrayList<>();
		for (Row r : rows) {
			EntityBeanObject bean = rowToBean(r, listInfo, apiRequest.navigationInfo, dobj);
			if (listInfo.optBoolean("include_links")) {
				bean.put("_links", getLinks(toLong(r.get(getKeyColumn())), apiRequest, bean, true, null));
			}
			beans.add(bean);
		}
		Integer total = null;
		if (listInfo.isTotalCountNeeded()) {
			SelectQuery countQuery = buildListQuery(apiRequest, listInfo);
			DataObject all = DataAccess.get(countQuery);
			total = all.containsTable(getTableName()) ? all.size(getTableName()) : 0;
		}
		listInfo.setResult(beans.size(), hasMore, total);
		listInfo.put("start_index", start);
		apiRequest.er.setData(beans.toArray(new JSONObject[0]));
		apiRequest.er.setListInfo(listInfo);
		return new APIResult(apiRequest.er);
	}

	/** The list select: columns, search criteria and the parent's records only, inactive ones left out, scoping, sort. */
	protected SelectQuery buildListQuery(APIRequest apiRequest, ListInfo listInfo) throws Exception {
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		addSelectColumnsToSelectQuery(sq, listInfo);
		Criteria crit = and(getSearchCriteria(listInfo, sq), getParentCriteria(apiRequest.navigationInfo));
		crit = and(crit, com.calvodex.servicedesk.customfilter.util.CustomFilterUtil.getInstance().getListViewFilterCriteria(entity, listInfo.getFilterBy(), apiRequest.userId));
		Field inactive = APIFrameworkUtil.getInactiveField(entity);
		if (inactive != null && !apiRequest.inputData.isIncludeInactiveValueEnabled()) {
			crit = and(crit, getInActiveFieldCriteria(inactive));
		}
		Field trash = entity.getFieldByName(entity.getMeta().optString("trash_field", null));
		if (trash != null && !trash.isDummyColumn()) {
			crit = and(crit, new Criteria(Column.getColumn(getTableName(), trash.getColumnName()), Boolean.TRUE, QueryConstants.NOT_EQUAL));
		}
		if (crit != null) {
			sq.setCriteria(and(sq.getCriteria(), crit));
		}
		applyScopingRulesForSelectQuery(sq, apiRequest);
		applyEntityScope(sq);
		handleSortField(listInfo, sq);
		return sq;
	}

	/** Runs the request's sub-requests on child entities under the record just written. */
	protected void runSubRequests(APIRequest apiRequest, Long id, EntityMessages em) {
		if (apiRequest.subRequest == null) {
			return;
		}
		for (APIRequest sub : apiRequest.subRequest) {
			if (sub.navigationInfo == null) {
				sub.navigationInfo = new NavigationInfo(entity, id, sub.subRequestField, apiRequest.navigationInfo);
			}
			if (sub.getTransientValue(SUB_ENTITY_INPUT) != null) {
				try {
					runCollectionSubRequest(apiRequest, sub, id, em);
				} catch (Exception e) {
					em.addFailure(e);
				}
				continue;
			}
			sub.getAPIHandler().handleAPICall(sub);
			if (sub.er != null && sub.er.getFirstFailure() != null) {
				Message m = sub.er.getFirstFailure();
				em.addFailure(m.getErrorCode(), m.getMessage(), sub.subRequestField != null ? sub.subRequestField.getName() : m.getField());
			}
		}
	}

	// ------------------------------------------------------------------ queries

	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return new SelectQueryImpl(Table.getTable(getTableName()));
	}

	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		query.addSelectColumn(Column.getColumn(getTableName(), "*"));
	}

	/** Narrows a list to what the user may see; the default narrows nothing. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	/** Narrows every list of the entity to its scope (metadata "scope": {"column":..., "value":...}). */
	public void applyEntityScope(SelectQuery query) {
		JSONObject scope = entity.getMeta().optJSONObject("scope");
		if (scope != null) {
			Criteria c = new Criteria(Column.getColumn(getTableName(), scope.getString("column")), scope.get("value"), QueryConstants.EQUAL);
			query.setCriteria(query.getCriteria() == null ? c : query.getCriteria().and(c));
		}
	}

	/** The criteria leaving out inactive records: the inactive field is not true. */
	public Criteria getInActiveFieldCriteria(Field deleted) throws Exception {
		return new Criteria(Column.getColumn(deleted.getTableName(), deleted.getColumnName()), Boolean.TRUE, QueryConstants.NOT_EQUAL);
	}

	/** Sort by sort_fields, else sort_field/sort_order, else by key ascending. */
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		JSONArray sortFields = input.getSortFields();
		List<JSONObject> sorts = new ArrayList<>();
		if (sortFields != null) {
			for (int i = 0; i < sortFields.length(); i++) {
				sorts.add(sortFields.getJSONObject(i));
			}
		} else if (input.getSortJSON() != null) {
			sorts.add(input.getSortJSON());
		}
		for (JSONObject s : sorts) {
			Field f = entity.getFieldByName(s.getString("sort_field"));
			if (f == null || f.isDummyColumn()) {
				throw new SDPAPIException(4001, "sort_field");
			}
			query.addSortColumn(new SortColumn(Column.getColumn(f.getTableName(), f.getColumnName()), !"desc".equalsIgnoreCase(s.optString("sort_order", "asc"))));
		}
		query.addSortColumn(new SortColumn(Column.getColumn(getTableName(), getKeyColumn()), sorts.isEmpty() || input.isAscending()));
	}

	/** Sorts the rows of a data object in memory by the list_info sort (for cached lists). */
	protected void handleSortField(ListInfo input, DataObject dobj) throws Exception {
		if (!dobj.containsTable(getTableName())) {
			return;
		}
		String sortField = input.getSortField() != null ? input.getSortField() : "id";
		Field f = entity.getFieldByName(sortField);
		if (f == null || f.isDummyColumn()) {
			throw new SDPAPIException(4001, "sort_field");
		}
		List<Row> rows = new ArrayList<>();
		for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext(); ) {
			rows.add(it.next());
		}
		boolean asc = input.isAscending();
		rows.sort((a, b) -> {
			int c = Criteria.compare(a.get(f.getColumnName()), b.get(f.getColumnName()), false);
			return asc ? c : -c;
		});
		for (Row r : rows) {
			dobj.deleteRow(r);
		}
		for (Row r : rows) {
			dobj.addRow(r);
		}
	}

	/** search_criteria and search_fields of the list_info as criteria, or null. */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria crit = null;
		Object sc = input.opt("search_criteria");
		if (sc instanceof JSONObject) {
			crit = toCriteria((JSONObject) sc);
		} else if (sc instanceof JSONArray) {
			crit = toCriteria((JSONArray) sc);
		}
		JSONObject sf = input.getSearchFields();
		if (sf != null) {
			for (String key : sf.keySet()) {
				Field f = entity.getFieldByName(key);
				if (f == null) {
					throw new SDPAPIException(4001, "search_fields");
				}
				crit = and(crit, criteriaForPath(key, sf.get(key), f.getFieldType() == FieldType.STRING || f.getFieldType() == FieldType.HTML ? QueryConstants.CONTAINS : QueryConstants.EQUAL));
			}
		}
		return crit;
	}

	private Criteria toCriteria(JSONArray arr) throws Exception {
		Criteria crit = null;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Criteria c = toCriteria(o);
			crit = crit == null ? c : "or".equalsIgnoreCase(o.optString("logical_operator", "and")) ? crit.or(c) : crit.and(c);
		}
		return crit;
	}

	/** One criterion {"field", "condition", "value"/"values", "children": [...]} of search_criteria. */
	private Criteria toCriteria(JSONObject o) throws Exception {
		if (!o.has("field")) {
			throw new SDPAPIException(4001, "search_criteria");
		}
		Object value = o.has("values") ? o.get("values") : o.opt("value");
		Criteria c = criteriaForPath(o.getString("field"), value, getComparator(o.optString("condition", "is"), value));
		if (o.optJSONArray("children") != null) {
			JSONArray children = o.getJSONArray("children");
			for (int i = 0; i < children.length(); i++) {
				JSONObject ch = children.getJSONObject(i);
				Criteria cc = toCriteria(ch);
				c = "or".equalsIgnoreCase(ch.optString("logical_operator", "and")) ? c.or(cc) : c.and(cc);
			}
		}
		return c;
	}

	protected static int getComparator(String condition, Object value) throws SDPAPIException {
		boolean many = value instanceof JSONArray;
		switch (condition.trim().toLowerCase()) {
			case "is": case "eq": case "=": return many ? QueryConstants.IN : QueryConstants.EQUAL;
			case "is not": case "neq": case "!=": return many ? QueryConstants.NOT_IN : QueryConstants.NOT_EQUAL;
			case "contains": case "like": return QueryConstants.CONTAINS;
			case "not contains": case "not like": return QueryConstants.NOT_CONTAINS;
			case "starts with": return QueryConstants.STARTS_WITH;
			case "ends with": return QueryConstants.ENDS_WITH;
			case "greater than": case "gt": return QueryConstants.GREATER_THAN;
			case "greater or equal": case "gte": return QueryConstants.GREATER_EQUAL;
			case "lesser than": case "less than": case "lt": return QueryConstants.LESS_THAN;
			case "lesser or equal": case "less or equal": case "lte": return QueryConstants.LESS_EQUAL;
			case "in": return QueryConstants.IN;
			case "not in": return QueryConstants.NOT_IN;
			case "between": return QueryConstants.BETWEEN;
			default: throw new SDPAPIException(4001, "search_criteria");
		}
	}

	/**
	 * A criterion on a field or a dotted path ("status.name"): a path into a referred entity becomes an
	 * IN on the reference column with the ids of the referred records that match.
	 */
	protected Criteria criteriaForPath(String path, Object value, int comparator) throws Exception {
		int dot = path.indexOf('.');
		String head = dot < 0 ? path : path.substring(0, dot);
		Field f = entity.getFieldByName(head);
		if (f == null || f.isDummyColumn()) {
			throw new SDPAPIException(4001, "search_criteria");
		}
		if (dot < 0 || f.getRefEntity() == null) {
			if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
				value = ((JSONObject) value).get("id");
			}
			return getCriteriaForField(f, value, comparator);
		}
		APIHandler h = f.getRefEntity().getHandlerInstance();
		if (!(h instanceof PreDefaultEntityHandler)) {
			throw new SDPAPIException(4001, "search_criteria");
		}
		PreDefaultEntityHandler refHandler = (PreDefaultEntityHandler) h;
		Criteria inner = refHandler.criteriaForPath(path.substring(dot + 1), value, comparator);
		DataObject refs = DataAccess.get(refHandler.getTableName(), inner);
		List<Object> ids = new ArrayList<>();
		if (refs.containsTable(refHandler.getTableName())) {
			for (Iterator<Row> it = refs.getRows(refHandler.getTableName()); it.hasNext(); ) {
				ids.add(it.next().get(refHandler.getKeyColumn()));
			}
		}
		return new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), ids.toArray(), QueryConstants.IN);
	}

	/** A placeholder ($(completed_statuses) ...) stands for its values: records (by id) or a value; any other value for itself. */
	private static Object resolvePlaceholder(Object val, Field field) {
		if (!(val instanceof String && ((String) val).startsWith("$("))) {
			return val;
		}
		Object resolved = new com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt().getPlaceHolderValue((String) val, field);
		return resolved instanceof JSONObject && ((JSONObject) resolved).has("id") ? ((JSONObject) resolved).get("id") : resolved;
	}

	/** A criterion on the field's column; a JSON array value is compared as a list of column values (a null entry as no value), a placeholder (also a list's item) as its values. */
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		val = resolvePlaceholder(val, field);
		Object v;
		if (val instanceof JSONArray) {
			List<Object> values = new ArrayList<>();
			for (Object given : (JSONArray) val) {
				Object resolved = resolvePlaceholder(given, field);
				for (Object item : resolved instanceof JSONArray ? (JSONArray) resolved : Arrays.asList(resolved)) {
					// a null item (a stage no longer defined) matches no record
					values.add(item instanceof JSONObject && ((JSONObject) item).has("id") ? toLong(((JSONObject) item).get("id"))
							: field.getFieldType() == FieldType.ENTITY ? toLong(item) : field.getFieldType().toColumnValue(item));
				}
			}
			v = values.toArray();
		} else if (comparator == QueryConstants.CONTAINS || comparator == QueryConstants.NOT_CONTAINS
				|| comparator == QueryConstants.STARTS_WITH || comparator == QueryConstants.ENDS_WITH) {
			v = String.valueOf(val);
		} else {
			v = field.getFieldType() == FieldType.ENTITY ? toLong(val) : field.getFieldType().toColumnValue(val);
		}
		return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), v, comparator, false);
	}

	// ------------------------------------------------------------------ allowed values of references

	/** The fields whose allowed values this handler reports in metainfo; all reference fields by default. */
	protected String[] getFieldsForAllowedValues() {
		List<String> names = new ArrayList<>();
		for (Field f : entity.getFields()) {
			if (f.getFieldType() == FieldType.ENTITY) {
				names.add(f.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The records of this entity named by the JSON values (by id or unique value) that the referring field
	 * may take; a value that is not allowed gives 4001. Returns their partial data.
	 */
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId,
			JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		for (int i = 0; i < thisEntityJSONArray.length(); i++) {
			Object v = thisEntityJSONArray.get(i);
			ids.add(v instanceof JSONObject ? APIFrameworkUtil.getIDForUniqueValue(entity, (JSONObject) v) : toLong(v));
		}
		com.calvodex.sdpod.v3api.APIRequest req = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		Criteria crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSONArray, ids, req);
		ArrayList<Join> joins = new ArrayList<>();
		crit = getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSONArray, currentValuesInDB, joins, req);
		crit = modifyCriteriaForReferEntityAllowedValues(crit, entity, referringEntityId, referringField, thisEntityJSONArray,
				currentValuesInDB, joins, req);
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		sq.addSelectColumn(Column.getColumn(getTableName(), "*"));
		for (Join j : joins) {
			sq.addJoin(j);
		}
		sq.setCriteria(crit);
		DataObject dobj = DataAccess.get(sq);
		JSONArray result = new JSONArray();
		List<Long> found = new ArrayList<>();
		if (dobj.containsTable(getTableName())) {
			for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext(); ) {
				Row r = it.next();
				found.add(toLong(r.get(getKeyColumn())));
				result.put(toPartial(r));
			}
		}
		for (Long id : ids) {
			if (!found.contains(id) && (currentValuesInDB == null || !currentValuesInDB.contains(id))) {
				throw new SDPAPIException("sdp.api.value.not.allowed", new Object[]{id}, 4001, referringField != null ? referringField.getName() : entity.getName());
			}
		}
		return result;
	}

	/** The records of the given ids (none given: all records, for a list of allowed values); handlers narrow it for the referring field. */
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field field, Long referringEntityId, JSONArray values,
			ArrayList<Long> ids, APIRequest apiRequest) throws Exception {
		return ids == null ? null : new Criteria(Column.getColumn(getTableName(), getKeyColumn()), ids.toArray(), QueryConstants.IN);
	}

	/**
	 * The base of the allowed values of this entity for a referring field (of referringEntity), before the
	 * inactive records are left out; entities whose values depend on the referring record narrow it.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId,
			Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return crit;
	}

	/** Narrows the allowed values of a reference (inactive records are left out); joins may be added. */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField,
			Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Field inactive = APIFrameworkUtil.getInactiveField(referEnt);
		return inactive == null || inactive.isDummyColumn() ? cri : and(cri, getInActiveFieldCriteria(inactive));
	}

	// ------------------------------------------------------------------ diffs and history

	/** The stored columns that differ between the old and the new rows of the record (in its table and the record's other tables). */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		Row oldRow = olddo == null ? null : olddo.getFirstRow(getTableName());
		Row newRow = newdo == null ? null : newdo.getFirstRow(getTableName());
		for (Field f : entity.getFields()) {
			// a multi-select of another table is kept as one text here, not as the value rows its diff readers (RequestUDFUtil) take
			if (f.isDummyColumn() || "id".equals(f.getName()) || f.getTableName() == null
					|| f.getFieldType() == FieldType.MULTI_SELECT && !getTableName().equalsIgnoreCase(f.getTableName())) {
				continue;
			}
			String table = f.getTableName();
			Object o = olddo == null || !olddo.containsTable(table) ? null : olddo.getFirstValue(table, f.getColumnName());
			Object n = newdo == null || !newdo.containsTable(table) ? null : newdo.getFirstValue(table, f.getColumnName());
			if (!EntityBeanUtil.sameValue(o, n)) {
				// a date goes into history as the API gives it: {"value": millis}
				boolean date = f.getFieldType() == FieldType.DATE;
				diffs.add(new FieldDiff(f, getColumnNameForHistoryDiff(f), date && o != null ? new JSONObject().put("value", o).toString() : o,
						date && n != null ? new JSONObject().put("value", n).toString() : n));
			}
		}
		for (Map.Entry<String, String> e : historyColumns.entrySet()) {
			Field f = entity.getFieldByName(e.getKey());
			if (f != null && !f.isDummyColumn()) {
				continue;
			}
			Object o = oldRow == null ? null : oldRow.get(e.getValue());
			Object n = newRow == null ? null : newRow.get(e.getValue());
			if (!EntityBeanUtil.sameValue(o, n)) {
				diffs.add(new FieldDiff(f, e.getKey(), o, n));
			}
		}
		return diffs;
	}

	public String getColumnNameForHistoryDiff(Field field) {
		return field.getName();
	}

	protected long getOperTimeForHistory() {
		return System.currentTimeMillis();
	}

	protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
		return false;
	}

	protected String getHistoryDiffTable() {
		return entity.getHistoryDiffTable();
	}

	/** The fields of a child record that its parent's history shows (the partial fields). */
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject dataObj) throws Exception {
		if (dataObj == null || !dataObj.containsTable(getTableName())) {
			return null;
		}
		return toPartial(dataObj.getFirstRow(getTableName()));
	}

	/** The value of the record's name field ("name", else the first string field), for history texts. */
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		Field name = entityObj.getFieldByName("name");
		if (name == null || name.isDummyColumn() || dataObject == null || !dataObject.containsTable(entityObj.getTableName())) {
			return null;
		}
		Object v = dataObject.getFirstValue(entityObj.getTableName(), name.getColumnName());
		return v == null ? null : v.toString();
	}

	/**
	 * Records the operation in the entity's history table (metadata "history_table") with the field diffs
	 * (edits; adds and deletes when isHistoryDiffRowNeededForAddDeleteOper), and in the parent's history
	 * when the record is a child. Returns the diffs.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,
			NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> diffs = "edit".equals(operation) || isHistoryDiffRowNeededForAddDeleteOper() ? getDiff(olddo, newdo) : new ArrayList<>();
		if ("edit".equals(operation) && diffs.isEmpty()) {
			return diffs;
		}
		DataObject current = newdo != null ? newdo : olddo;
		if (entity.getHistoryTable() != null) {
			writeHistory(entity, toLong(id), operation, desc, current, olddo, null, diffs, null, null);
		}
		if (info != null) {
			propagateHistoryToParent(id, operation, desc, current, info, diffs, getPartialFieldsForParentHistory(current), null, null);
		}
		return diffs;
	}

	/** Records a child record's operation in the parent's history, through the parent's handler. */
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info,
			List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		APIHandler h = info.getParentEntity().getHandlerInstance();
		if (!(h instanceof PreDefaultEntityHandler) || info.getParentEntity().getHistoryTable() == null) {
			return;
		}
		PreDefaultEntityHandler parent = (PreDefaultEntityHandler) h;
		String op = entity.getName() + "_" + operation;
		if ("edit".equals(operation)) {
			parent.addHistoryForChildUpdate(info.getParentId(), entity, op, desc, historyDiffValues, childDO, entityIDMap, additionalInfo);
		} else {
			parent.addHistoryForChildOperation(info.getParentId(), entity, op, desc, partialObj, childDO, entityIDMap);
		}
	}

	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj,
			DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		if (entity.getHistoryTable() != null) {
			writeHistory(entity, id, operation, desc, withOwnRecord(id, childDO), null, childObj, new ArrayList<>(), entityIDMap, null);
		}
	}

	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues,
			DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if (entity.getHistoryTable() != null && differingValues != null && !differingValues.isEmpty()) {
			writeHistory(entity, parentId, operationName, desc, withOwnRecord(parentId, newdo), null, null, differingValues, entityIDMap, additionalInfo);
		}
	}

	/** A child's data object with this (parent) record's row added, as the parent's history rows are of that record. */
	private DataObject withOwnRecord(Long id, DataObject childDO) throws Exception {
		if (childDO == null || id == null || childDO.containsTable(getTableName())) {
			return childDO;
		}
		DataObject merged = (DataObject) childDO.clone();
		merged.merge(DataAccess.get(getTableName(), new Criteria(Column.getColumn(getTableName(), getKeyColumn()), id, QueryConstants.EQUAL)));
		return merged;
	}

	/** Writes one history row and its diff rows. */
	protected void writeHistory(Entity entityObj, Long entityId, String operation, String desc, DataObject current, DataObject oldDO,
			EntityBeanObject partialChildObj, List<FieldDiff> diffs, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		String historyTable = entityObj.getHistoryTable();
		ensureHistoryTable(historyTable);
		ensureHistoryTable(getHistoryDiffTable());
		DataObject work = DataAccess.constructDataObject();
		if (current != null) {
			work.merge((DataObject) current.clone());
		}
		Row historyRow = new Row(historyTable);
		historyRow.set("ENTITY", entity.getName());
		historyRow.set(entity.getHistoryFKCol(), entityId);
		com.calvodex.sdpod.v3api.APIRequest req = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		fillHistoryRow(historyRow, operation, req != null ? req.userId : null, desc, current, partialChildObj, entityIDMap, additionalInfo);
		work.addRow(historyRow);
		DataAccess.fillGeneratedValues(work);
		fillHistoryDiffRow(entityObj, diffs, getHistoryDiffTable(), work, oldDO, historyRow);
		DataObject write = DataAccess.constructDataObject();
		for (String table : new String[]{historyTable, getHistoryDiffTable()}) {
			if (work.containsTable(table)) {
				for (Iterator<Row> it = work.getRows(table); it.hasNext(); ) {
					write.addRow((Row) it.next().clone());
				}
			}
		}
		DataAccess.add(write);
	}

	private static void ensureHistoryTable(String table) {
		if (table != null && DataStore.getTableDefinition(table) == null) {
			boolean diff = table.endsWith("Diff");
			DataStore.register(new TableDefinition(table, diff ? "HISTORYDIFFID" : HISTORY_KEY, new ArrayList<>(), new HashMap<>()));
		}
	}

	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO,
			EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("OPERATIONTIME", getOperTimeForHistory());
		r.set("DESCRIPTION", desc);
		if (partialChildObj != null) {
			r.set("CHILDENTITY", partialChildObj.getEntityOrRelationName());
			r.set("CHILDDATA", partialChildObj.toString());
		}
		if (entityIDMap != null) {
			for (Map.Entry<String, Long> e : entityIDMap.entrySet()) {
				r.set(e.getKey(), e.getValue());
			}
		}
		if (additionalInfo != null) {
			r.set("ADDITIONALINFO", additionalInfo.toString());
		}
	}

	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO,
			Row historyRow) throws Exception {
		if (historyDiffValues == null || hisDiff == null) {
			return;
		}
		for (FieldDiff d : historyDiffValues) {
			Row row = new Row(hisDiff);
			row.set(HISTORY_KEY, historyRow.get(HISTORY_KEY));
			row.set("COLUMNNAME", d.getFieldOrColName());
			row.set("PREV_VALUE", d.getOldValue() == null ? null : String.valueOf(d.getOldValue()));
			row.set("CURRENT_VALUE", d.getNewValue() == null ? null : String.valueOf(d.getNewValue()));
			newDO.addRow(row);
		}
	}

	/** The history of a record, oldest first, as JSON. */
	public JSONArray getHistory(Long id) throws Exception {
		JSONArray out = new JSONArray();
		String table = entity.getHistoryTable();
		if (table == null || DataStore.getTableDefinition(table) == null) {
			return out;
		}
		DataObject hdo = DataAccess.get(table, new Criteria(Column.getColumn(table, entity.getHistoryFKCol()), id, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, "ENTITY"), entity.getName(), QueryConstants.EQUAL)));
		if (!hdo.containsTable(table)) {
			return out;
		}
		String diffTable = getHistoryDiffTable();
		for (Iterator<Row> it = hdo.getRows(table); it.hasNext(); ) {
			Row r = it.next();
			JSONObject h = new JSONObject();
			String op = (String) r.get("OPERATION");
			h.put("id", r.get(HISTORY_KEY));
			h.put("entity", entity.getName());
			h.put("operation", op);
			h.put("time", r.get("OPERATIONTIME"));
			h.put("description", r.get("DESCRIPTION") == null ? JSONObject.NULL : r.get("DESCRIPTION"));
			Long owner = toLong(r.get("OPERATIONOWNERID"));
			Entity user = Entity.getByName("user");
			h.put("by", owner == null ? JSONObject.NULL : user != null && APIFrameworkUtil.getRefEntityPartialData(user, owner) != null
					? APIFrameworkUtil.getRefEntityPartialData(user, owner) : new JSONObject().put("id", owner));
			if (r.get("CHILDENTITY") != null) {
				h.put((String) r.get("CHILDENTITY"), new JSONObject((String) r.get("CHILDDATA")));
			}
			JSONArray diff = new JSONArray();
			if (diffTable != null && DataStore.getTableDefinition(diffTable) != null) {
				DataObject ddo = DataAccess.get(diffTable, new Criteria(Column.getColumn(diffTable, HISTORY_KEY), r.get(HISTORY_KEY), QueryConstants.EQUAL));
				if (ddo.containsTable(diffTable)) {
					for (Iterator<Row> di = ddo.getRows(diffTable); di.hasNext(); ) {
						Row d = di.next();
						String col = (String) d.get("COLUMNNAME");
						Object value = transformHistoryDiffRow(d, op, col, d.get("PREV_VALUE"), d.get("CURRENT_VALUE"), false);
						if (value instanceof JSONObject) {
							diff.put(transformHistoryDiffJson((JSONObject) value));
						}
					}
				}
			}
			h.put("diff", diff);
			out.put(transformHistoryJson(h, r));
		}
		return out;
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		return historyJson;
	}

	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		return histDiff;
	}

	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue,
			Object currentValue, boolean isEncrypted) throws Exception {
		Field f = entity.getFieldByName(fieldOrColumnName);
		if (f != null && f.getRefEntity() != null) {
			previousValue = previousValue == null ? null : getNameForReferEntity(previousValue, f);
			currentValue = currentValue == null ? null : getNameForReferEntity(currentValue, f);
		}
		return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}

	/** One diff of the history view: {"field":{"name","display_name"}, "previous_value", "current_value"}. */
	protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue,
			boolean isEncrypted) {
		Field f = entity.getFieldByName(fieldOrColumnName);
		JSONObject field = new JSONObject().put("name", fieldOrColumnName);
		if (f != null) {
			field.put("display_name", f.getDisplayValue());
		}
		return new JSONObject().put("field", field)
				.put("previous_value", isEncrypted ? "******" : previousValue == null ? JSONObject.NULL : previousValue)
				.put("current_value", isEncrypted ? "******" : currentValue == null ? JSONObject.NULL : currentValue);
	}

	/** The name of the referred record a stored id stands for (the id itself when it has none). */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		if (value == null || field.getRefEntity() == null) {
			return value;
		}
		JSONObject partial = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), toLong(value));
		return partial != null && partial.has("name") ? partial.get("name") : value;
	}

	// ------------------------------------------------------------------ syslog, links, metainfo, misc hooks

	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> info = new HashMap<>();
		info.put("entity", entity.getName());
		info.put("operation", operation.name());
		if (resultJSON != null && resultJSON.getId() != null) {
			info.put("id", String.valueOf(resultJSON.getId()));
		}
		if (fieldDiff != null) {
			info.put("fields", String.join(",", fieldDiff.keySet()));
		}
		return info;
	}

	protected void sysLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		if (entity.isSysLogEnabled()) {
			EntitySysLogger.log(entity.getName(), operation.name(), getSysLogInfo(resultJSON, operation, fieldDiff));
		}
	}

	/** Links of a record: itself and the child entities under it that a client can reach (not an "internal" one). */
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		JSONArray links = new JSONArray();
		String base = "/api/v3/" + (apiRequest.navigationInfo != null ? apiRequest.navigationInfo.toPath() : "") + entity.getPath() + "/" + eid;
		links.put(new JSONObject().put("name", "self").put("href", base));
		if (!forListView) {
			for (Entity child : Entity.getAll()) {
				if (entity.getName().equals(child.getParentEntityName()) && !child.isInternal() && (includeList == null || includeList.contains(child.getName()))) {
					links.put(new JSONObject().put("name", child.getPluralName()).put("href", base + "/" + child.getPath()));
				}
			}
		}
		return links;
	}

	/** The fields of the entity with their types and flags ("metainfo"). */
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject fields = new JSONObject();
		for (Field f : entity.getFields()) {
			if (f.isInternal() || !includeFieldInMetainfo(f, apiRequest.inputData, apiRequest.navigationInfo)) {
				continue;
			}
			JSONObject fi = getCustomAttributesForField(f, true, apiRequest, apiRequest.navigationInfo);
			if (fi != null) {
				fields.put(f.getName(), fi);
			}
		}
		return new JSONObject().put("name", entity.getName()).put("plural_name", entity.getPluralName()).put("fields", fields);
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		return true;
	}

	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		return !childfield.isInternal();
	}

	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
		JSONObject fi = new JSONObject();
		fi.put("name", f.getName());
		fi.put("display_name", f.getDisplayValue());
		fi.put("type", f.getFieldType().name().toLowerCase());
		fi.put("mandatory", f.isMandatory());
		fi.put("read_only", f.isReadOnly());
		if (f.getRefEntityName() != null) {
			fi.put("entity", f.getRefEntityName());
			Entity ref = f.getRefEntity();
			if (includeSubFields && ref != null) {
				JSONObject sub = new JSONObject();
				for (Field cf : EntityFields.getPartialFields(ref)) {
					if (includeChildFields(f, cf, apiRequest.inputData)) {
						sub.put(cf.getName(), new JSONObject().put("name", cf.getName()).put("type", cf.getFieldType().name().toLowerCase()));
					}
				}
				fi.put("fields", sub);
			}
		}
		if (f.getAllowedValues() != null) {
			fi.put("allowed_values", f.getAllowedValues());
		}
		return fi;
	}

	/** The fields that cannot be changed on the record for the operation. */
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
		JSONArray arr = new JSONArray();
		for (Field f : entity.getFields()) {
			if (f.isReadOnly() || ("edit".equalsIgnoreCase(oper) || "update".equalsIgnoreCase(oper)) && f.isNonEditable()) {
				arr.put(f.getName());
			}
		}
		return arr;
	}

	/** Rich-text fields keep their HTML as given; the default only trims surrounding whitespace. */
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
		Row row = dobj.getFirstRow(getTableName());
		for (Field f : entity.getFields()) {
			if (f.getFieldType() == FieldType.HTML && !f.isDummyColumn() && entityJSON.has(f.getName()) && row.get(f.getColumnName()) instanceof String) {
				row.set(f.getColumnName(), ((String) row.get(f.getColumnName())).trim());
				dobj.updateRow(row);
			}
		}
	}

	/** Inline images of rich-text fields stay as they are referenced; hook for handlers that copy them. */
	protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest,
			Map<String, FieldDiff> fieldDiff) throws Exception {
		handleHTMLContent(entityJSON, dobj, apiRequest, fieldDiff);
	}

	/** An inline image may be copied when it is served by this API and a user is known. */
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken,
			NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		return imageUrl != null && imageUrl.startsWith("/api/v3/") && userId != null;
	}

	/** The column of a referring (child) table that holds this entity's id. */
	public String getReferringColumnName(Field refField) throws Exception {
		return refField.getColumnName() != null ? refField.getColumnName() : getKeyColumn();
	}

	/** The column of the child table holding the parent's id: the identifier field's column. */
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		return identifierField != null && identifierField.getColumnName() != null ? identifierField.getColumnName() : parentTable.toUpperCase() + "ID";
	}

	/** Sets the parent's id on the rows of a record added under a parent. */
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
		if (navigationInfo == null || entity.getParentField() == null || ep != EntityOperation.ADD || !entityDO.containsTable(entity.getTableName())) {
			return;
		}
		Row row = entityDO.getFirstRow(entity.getTableName());
		row.set(entity.getParentField().getColumnName(), navigationInfo.getParentId());
		entityDO.updateRow(row);
	}
}
