/*
 * Serves key-value settings stored as one row per parameter. Every call is authorized first. ADD
 * and UPDATE save the posted entries, DELETE is refused with 4002, and every call that gets past
 * these steps answers with all settings read back from the table, so a save returns the stored
 * state. Subclasses may map the two fields to other columns through parameterField and valueField,
 * and may reshape each entry as read through transformJSON.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.APIHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of a settings entity: its table holds one row per parameter (fields "parameter" and "value").
 * GET gives every parameter as {"parameter","value"}; PUT (or POST) with {"<entity>": [{"parameter","value"},..]}
 * saves each given parameter and answers with the settings as saved.
 */
public class SettingsDefaultHandler extends APIHandler {
	public SettingsDefaultHandler(SettingsEntity entity) {
		super(entity);
	}

	/**
	 * Both fields' column names are looked up on every read and save, so a subclass overriding
	 * these changes where both methods look.
	 */
	protected Field parameterField() {
		return entity.getFieldByName("parameter");
	}

	protected Field valueField() {
		return entity.getFieldByName("value");
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		EntityOrRelationshipResponse er = responseOf(apiRequest);
		// Authorization is checked before anything is read or written, with no bean passed.
		checkAuthorization(new AuthInfo(apiRequest.operation, apiRequest.navigationInfo, null), null, apiRequest);
		if (apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.ADD) {
			saveSettings(apiRequest.inputData, er);
		} else if (apiRequest.operation == EntityOperation.DELETE) {
			throw new SDPAPIException("sdp.api.operation.not.supported", 4002);
		}
		// This is reached after a save as well as for GET, so the response carries the full table
		// rather than only the posted entries.
		getSettings(apiRequest.inputData, er);
		return new APIResult(er);
	}

	/** Puts every stored parameter into the response as JSONObject[]. */
	public void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
		try {
			// The whole table is read with no criteria; an empty result puts an empty array in the
			// response.
			DataObject dobj = DataAccess.get(entity.getTableName(), null);
			List<JSONObject> list = new ArrayList<>();
			if (dobj.containsTable(entity.getTableName())) {
				for (Iterator<Row> it = dobj.getRows(entity.getTableName()); it.hasNext(); ) {
					Row r = it.next();
					JSONObject obj = new JSONObject();
					obj.put("parameter", r.get(parameterField().getColumnName()));
					Object v = r.get(valueField().getColumnName());
					// A null value is written as JSON null, so every entry keeps its value key.
					obj.put("value", v == null ? JSONObject.NULL : v);
					transformJSON(obj, dobj);
					list.add(obj);
				}
			}
			er.setData(list.toArray(new JSONObject[0]));
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			// Any error other than an SDPAPIException is reported as 4004 with its message.
			throw new SDPAPIException(e.getMessage(), 4004);
		}
	}

	/** Stores each {"parameter","value"} of the input (under the entity's name), adding unknown parameters. */
	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
		// A body without an array under the entity's name is refused with 4012 naming the entity.
		JSONArray data = inputData.getInputJSON() == null ? null : inputData.getInputJSON().optJSONArray(entity.getName());
		if (data == null) {
			throw new SDPAPIException(4012, entity.getName());
		}
		try {
			String table = entity.getTableName();
			String pcol = parameterField().getColumnName();
			String vcol = valueField().getColumnName();
			for (int i = 0; i < data.length(); i++) {
				JSONObject entry = data.getJSONObject(i);
				if (!entry.has("parameter")) {
					throw new SDPAPIException(4012, "parameter");
				}
				Object value = entry.opt("value");
				// Values are stored as text. Null or JSON null stays null, objects and arrays
				// become their JSON text, and anything else becomes its string form; e.g. 30
				// becomes "30" and true becomes "true".
				value = value == null || value == JSONObject.NULL ? null : value instanceof JSONObject || value instanceof JSONArray ? value.toString() : String.valueOf(value);
				// Each entry reads its own row by parameter and is written at once, so entries
				// before a failing one stay saved.
				DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, pcol), entry.getString("parameter"), QueryConstants.EQUAL));
				Row row = dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
				// A parameter with no row yet is added as a new row, so a save can also create
				// settings.
				if (row == null) {
					row = new Row(table);
					row.set(pcol, entry.getString("parameter"));
					row.set(vcol, value);
					dobj.addRow(row);
				} else {
					row.set(vcol, value);
					dobj.updateRow(row);
				}
				DataAccess.update(dobj);
			}
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new SDPAPIException(e.getMessage(), 4004);
		}
	}

	/** Reshapes one setting's JSON as read; the default keeps it. */
	protected void transformJSON(JSONObject obj, DataObject dobj) throws Exception {
	}
}
