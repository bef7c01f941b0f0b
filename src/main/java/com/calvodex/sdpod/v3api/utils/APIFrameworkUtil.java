/*
 * Resolves references between v3 entities through each entity's handler. Only a
 * PreDefaultEntityHandler can supply partial data, record data objects and allowed-value checks;
 * other handlers either fall back to a database look-up by unique value or are skipped. Lookup
 * failures are reported as SDPAPIException with codes 4001 (value not found) and 4007 (bad id).
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Framework helpers: partial data of referred records, look-ups by unique value, field paths, URL checks. */
public class APIFrameworkUtil {
	/**
	 * The constructor is private because the class holds only static helpers.
	 */
	private APIFrameworkUtil() {
	}

	/** The partial JSON (id, name ...) of a record of the entity, or null when there is no such record. */
	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		// A null entity or id short-circuits to null before any handler is touched.
		if (entity == null || id == null) {
			return null;
		}
		APIHandler handler = entity.getHandlerInstance();
		// Handlers of any other type can't give partial data, so the method returns null for them
		// just as it does for a missing record.
		if (handler instanceof PreDefaultEntityHandler) {
			return ((PreDefaultEntityHandler) handler).getPartialData(id);
		}
		return null;
	}

	/**
	 * The id of the record of the entity that a JSON value names: its "id", or else the record whose unique
	 * field (name, internal_name ...) has the given value. Throws 4001 when none matches.
	 */
	public static Long getIDForUniqueValue(Entity entity, JSONObject value) throws Exception {
		// An explicit non-null "id" wins over every other key; {"id":null,"name":"x"} falls
		// through to the look-up by name.
		if (value.has("id") && !value.isNull("id")) {
			return value.getLong("id");
		}
		// Keys are tried in the JSONObject's own iteration order, and the first key that matches a
		// record decides the result.
		for (String key : value.keySet()) {
			Field f = entity.getFieldByName(key);
			// Keys that name no field, or that name a dummy column, have no stored column to
			// search and are skipped.
			if (f == null || f.isDummyColumn()) {
				continue;
			}
			// The JSON value is converted to the column's stored type before it is compared.
			Object v = f.getFieldType().toColumnValue(value.get(key));
			DataObject dobj = DataAccessUtil.getInstance().get(entity.getTableName(),
					new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), v, QueryConstants.EQUAL, false));
			// An empty result moves on to the next key instead of failing.
			if (!dobj.isEmpty() && dobj.containsTable(entity.getTableName())) {
				Object id = dobj.getFirstValue(entity.getTableName(), entity.getKeyColumn());
				// The key column may come back as a non-Number, so it is parsed from its string
				// form.
				return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id));
			}
		}
		// This is reached only when no key matched, which includes a value object with no usable
		// keys.
		throw new SDPAPIException("sdp.api.value.not.found", new Object[]{entity.getName()}, 4001, entity.getName());
	}

	/** The field a dotted path names, following references ("status.name" is the name field of status). */
	public static Field getFieldForXPath(Entity entity, String xpath) {
		if (entity == null || xpath == null) {
			return null;
		}
		Entity current = entity;
		Field field = null;
		// Each segment is looked up on the entity that the previous field refers to. For
		// "status.name", "status" is found on entity, current becomes its referred entity, and
		// "name" is then looked up there.
		for (String part : xpath.split("\\.")) {
			// A segment that follows a field with no referred entity makes the whole path invalid,
			// so "name.x" gives null.
			if (current == null) {
				return null;
			}
			field = current.getFieldByName(part);
			if (field == null) {
				return null;
			}
			current = field.getRefEntity();
		}
		return field;
	}

	/** The boolean field that marks a record inactive (metadata "inactive_field"), or null. */
	public static Field getInactiveField(Entity entity) {
		// Reads the "inactive_field" key from the entity metadata; when it is absent the method
		// returns null without looking up any field.
		String name = entity.getMeta().optString("inactive_field", null);
		return name == null ? null : entity.getFieldByName(name);
	}

	/** The authorization question for a convenience operation on an entity. */
	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String convenienceOperationName, boolean isCustomOperation) {
		AuthInfo info = new AuthInfo(operation, navigationInfo, null);
		info.originalEntity = entity;
		// The convenience name is used only for custom operations that supply one; in every other
		// case the enum name of the operation is used.
		info.operationName = isCustomOperation && convenienceOperationName != null ? convenienceOperationName : operation.name();
		return info;
	}

	/** Checks that each record id exists (under the navigation's parent, when there is one); 4007 when not. */
	public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception {
		APIHandler handler = entity.getHandlerInstance();
		for (Long id : ids) {
			// The handler is the same for every id, so a non-PreDefault handler means no id is
			// checked; an empty array also passes.
			if (!(handler instanceof PreDefaultEntityHandler)) {
				continue;
			}
			PreDefaultEntityHandler h = (PreDefaultEntityHandler) handler;
			// The record is read in the context of the navigation, so an id that exists but sits
			// under another parent also fails with 4007.
			DataObject dobj = h.getEntityDO(id, navigationInfo);
			if (dobj == null || !dobj.containsTable(entity.getTableName())) {
				throw new SDPAPIException(4007, "id");
			}
		}
	}

	/** The id a reference value resolves to, if it is among the values allowed for the referring field. */
	public static Long checkAllowedValueAndGetId(Entity referringEntity, Field field, Long referringEntityId, JSONObject value, ArrayList<Long> currentValuesInDB) throws Exception {
		Entity ref = field.getRefEntity();
		APIHandler handler = ref.getHandlerInstance();
		// Without the allowed-values check, the value only has to exist in the referred entity.
		if (!(handler instanceof PreDefaultEntityHandler)) {
			return getIDForUniqueValue(ref, value);
		}
		// Only the one value is wrapped in an array, and the current DB values are passed along so
		// the handler can take them into account.
		JSONArray ids = ((PreDefaultEntityHandler) handler).checkAllowedValuesAndGetIDs(referringEntity, field, referringEntityId,
				new JSONArray().put(value), currentValuesInDB);
		// An empty result means the value is not allowed or not found, and either case is reported
		// as 4001 against the field.
		if (ids.length() == 0) {
			throw new SDPAPIException(4001, field.getName());
		}
		Object first = ids.get(0);
		// The handler may return either objects that carry an id or bare ids, and both forms are
		// accepted.
		return first instanceof JSONObject ? ((JSONObject) first).getLong("id") : Long.valueOf(String.valueOf(first));
	}
}
