/*
 * Converts between stored column values and the JSON of a record, in both directions. For output a
 * handler calls initListRendering once per list, then getTransformedValue and putInJSONObject for
 * each field, then transformEntityJSON for each record. For input, getValueToStore maps a JSON
 * value back to the stored form. Subclasses override single steps for one entity; the defaults
 * here keep no state beyond the entity.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders stored values as the JSON of a record. For each field the handler asks getTransformedValue
 * (column value to JSON value) and putInJSONObject; after all fields transformEntityJSON may reshape the
 * whole record. initListRendering is told the rows of a list before they are rendered.
 */
public abstract class EntityTransformer {
	protected Entity entity;

	protected EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	/** Called once before a list is rendered, with the stored values of each record by id. */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
	}

	/**
	 * The JSON value of a stored value: a reference becomes the referred record's partial data, a date
	 * becomes {"value": millis, "display_value": text}, a JSON text column becomes JSON, an id is given
	 * as a string (as every id in the API's output), others stay.
	 */
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		// Null and JSON null both become JSON null, so the checks below can safely call toString
		// on value.
		if (value == null || value == JSONObject.NULL) {
			return JSONObject.NULL;
		}
		// This runs before the type checks, so a numeric id is rendered as a string whatever its
		// field type, e.g. 12 becomes "12".
		if ("id".equals(field.getName()) && value instanceof Number) {
			return String.valueOf(value);
		}
		FieldType type = field.getFieldType();
		if (type == FieldType.ENTITY && field.getRefEntity() != null && !(value instanceof JSONObject)) {
			// The stored reference may be a number or text, e.g. "42" becomes 42, while
			// non-numeric text throws NumberFormatException. When no partial data is found the
			// output still carries {"id": "42"}.
			Long id = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
			JSONObject partial = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), id);
			return partial != null ? partial : new JSONObject().put("id", String.valueOf(id));
		}
		if (type == FieldType.DATE && value instanceof Number) {
			long millis = ((Number) value).longValue();
			// The millis are given as a string; the display text uses the JVM's default time zone
			// and locale.
			return new JSONObject().put("value", String.valueOf(millis))
					.put("display_value", new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(millis)));
		}
		if (type == FieldType.JSON && value instanceof String) {
			String s = ((String) value).trim();
			// Only trimmed text that starts with [ or { is parsed, and malformed JSON throws; any
			// other text is returned trimmed.
			return s.startsWith("[") ? new JSONArray(s) : s.startsWith("{") ? new JSONObject(s) : s;
		}
		if (type == FieldType.BOOLEAN && !(value instanceof Boolean)) {
			// Boolean.valueOf is true only for "true" in any letter case, so a stored 1 or "yes"
			// becomes false.
			return Boolean.valueOf(value.toString());
		}
		return value;
	}

	/** The value to store for a JSON input value of the field (input to row). */
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		return com.calvodex.sdpod.v3api.entity.FieldTypes.valueOf(field, jsonValue);
	}

	/** Puts the value; a field marked "absent_when_unset" is left out while unset (read with has(..)). */
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		if ((value == null || value == JSONObject.NULL) && field.getMeta().optBoolean("absent_when_unset")) {
			return;
		}
		// Every other field always gets its key, holding JSON null when the value is missing.
		entityJSON.put(field, value == null ? JSONObject.NULL : value);
	}

	/** Reshapes a rendered record; the default keeps it as it is. */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
	}
}
