/*
 * Compares entity beans field by field to produce FieldDiff maps, and builds placeholder beans
 * that hold an id. getDiff walks the keys of the new bean and relies on sameValue, which treats
 * JSONObject.NULL as null, compares references by id and numbers by value; one-to-one child fields
 * are compared through sameGivenValues instead.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers over entity beans: field differences and placeholder beans. */
public class EntityBeanUtil {
	private EntityBeanUtil() {
	}

	/**
	 * The fields of newBean whose value differs from oldBean's (all of newBean's keys when oldBean is null),
	 * by field name. References compare by id.
	 */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
		// A LinkedHashMap keeps the diff in the key order of newBean.
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		if (newBean == null) {
			return diff;
		}
		// The entity comes from newBean first and from oldBean otherwise; with neither, no key
		// resolves to a field and every diff is built from the key name alone.
		Entity entity = newBean.getBeanEntity() != null ? newBean.getBeanEntity() : oldBean != null ? oldBean.getBeanEntity() : null;
		for (String key : newBean.keySet()) {
			// The id is never reported as a change.
			if ("id".equals(key)) {
				continue;
			}
			Object newValue = newBean.opt(key);
			Object oldValue = oldBean == null ? null : oldBean.opt(key);
			Field field = entity == null ? null : entity.getFieldByName(key);
			// A one-to-one child record differs when any field given for it differs, not by its id alone.
			boolean same = field != null && field.getFieldType() == FieldType.CHILD && oldValue instanceof JSONObject && newValue instanceof JSONObject
					? sameGivenValues((JSONObject) oldValue, (JSONObject) newValue) : sameValue(oldValue, newValue);
			// When oldBean is null, every key is reported even if its new value is null.
			if (oldBean == null || !same) {
				// A key with no matching field still gets a FieldDiff, built from its name.
				diff.put(key, field != null ? new FieldDiff(field, oldValue, newValue) : new FieldDiff(key, oldValue, newValue));
			}
		}
		return diff;
	}

	/** Whether every key of the given object has the same value in the stored one. */
	private static boolean sameGivenValues(JSONObject stored, JSONObject given) {
		// Only the keys of the given object are checked, so stored {"id":1,"x":2} and given
		// {"x":2} count as the same.
		for (String key : given.keySet()) {
			if (!sameValue(stored.opt(key), given.opt(key))) {
				return false;
			}
		}
		return true;
	}

	/** Whether two JSON values are the same; objects with an id compare by id. */
	public static boolean sameValue(Object a, Object b) {
		if (a == JSONObject.NULL) {
			a = null;
		}
		if (b == JSONObject.NULL) {
			b = null;
		}
		// After NULL is folded into null, two nulls are equal, while null and any value are not.
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof JSONObject && b instanceof JSONObject) {
			JSONObject ja = (JSONObject) a;
			JSONObject jb = (JSONObject) b;
			// Two objects that both have an id are compared by id alone, as strings, so
			// {"id":5,"name":"a"} equals {"id":"5"}.
			if (ja.has("id") && jb.has("id")) {
				return String.valueOf(ja.get("id")).equals(String.valueOf(jb.get("id")));
			}
			return ja.similar(jb);
		}
		// An object with an id matches a scalar by id, so ({"id":5}, 5) is true; this holds only
		// when the object comes first, so (5, {"id":5}) reaches the string comparison and is
		// false.
		if (a instanceof JSONObject && ((JSONObject) a).has("id") && !(b instanceof JSONArray)) {
			return String.valueOf(((JSONObject) a).get("id")).equals(String.valueOf(b));
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			return ((JSONArray) a).similar(b);
		}
		// Numbers are compared as doubles, so 1 and 1.0 are equal.
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		// Everything else is compared through its string form, so true and "true" are equal.
		return String.valueOf(a).equals(String.valueOf(b));
	}

	/** A bean of the entity holding just the id (and the record's partial data when it exists). */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		// A null id gives an empty new bean.
		EntityBeanObject bean = entity.getNewBeanObject();
		if (id != null) {
			JSONObject partial = APIFrameworkUtil.getRefEntityPartialData(entity, id);
			if (partial != null) {
				bean.merge(partial);
			}
			// The id is set after the merge, so it replaces any id found in the partial data.
			bean.put("id", id);
		}
		return bean;
	}

	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
		Entity entity = Entity.getByName(entityName);
		// An unknown name fails at once instead of passing a null entity on.
		if (entity == null) {
			throw new IllegalArgumentException("Unknown entity " + entityName);
		}
		return getTempObject(entity, id);
	}
}
