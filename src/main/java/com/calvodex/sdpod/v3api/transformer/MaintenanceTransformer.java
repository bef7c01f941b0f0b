/*
 * Converts schedule fields stored as JSON text back into JSON on reads. For the listed field
 * names, a string starting with "{" becomes a JSONObject and one starting with "[" a JSONArray.
 * Everything else, including other text in these fields, goes to the base transformer, whose field
 * filtering still applies.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transformer of scheduled (maintenance) records. Their schedule is kept as JSON text (weekly,
 * monthly, yearly settings and the repeat end); on reads it is returned as JSON.
 */
public class MaintenanceTransformer extends DefaultEntityTransformer {

	/** Schedule fields stored as JSON text. */
	protected static final List<String> SCHEDULE_FIELDS = Arrays.asList("daily", "weekly", "monthly", "yearly", "repeat_end", "schedule");

	public MaintenanceTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if (SCHEDULE_FIELDS.contains(field.getName()) && value instanceof String) {
			// The text is trimmed first, so " {...}" still parses. Malformed JSON text makes the
			// org.json constructor throw out of this method.
			String text = ((String) value).trim();
			if (text.startsWith("{")) {
				return new JSONObject(text);
			}
			if (text.startsWith("[")) {
				return new JSONArray(text);
			}
		}
		return super.getTransformedValue(field, value, listInfo);
	}
}
