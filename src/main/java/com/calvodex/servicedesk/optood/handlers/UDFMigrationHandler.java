/*
 * Exports one user-defined field definition, read from a ColumnAliases row and its option values,
 * as JSON in the target field format. getData reads the row and collects option values through
 * getPickListValues. It stores the row's CONFIG_JSON text in the configJson field, then passes the
 * result to getTransformedEntityData, which renames keys, builds constraint objects and maps field
 * types. configJson is instance state written by getData and read by the transform, so calling
 * getTransformedEntityData alone uses whatever the last getData call left there. The rename map,
 * the string-field list and the record filter are supplied through overrides of the base handler.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UDFMigrationHandler extends DefaultEntityMigrationHandler {
	/**
	 * Holds only the config_json key, set by getData from the CONFIG_JSON column. org.json's put
	 * with a null value removes the key, so a row without CONFIG_JSON does not inherit the
	 * previous row's value.
	 */
	private JSONObject configJson = new JSONObject();

	@Override
	public String getPluralName() throws Exception {
		return Entity.getByName("udf_field").getPluralName();
	}

	@Override
	public String getEntityJsonName() throws Exception {
		// Matches the literal wrapper key that getData writes and getTransformedEntityData reads.
		return "udf_field";
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject entityData = new JSONObject();
		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		entityQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));

		// The lookup uses the inherited entityDetails primary key, not the parentEntityDetails
		// argument, and only the first returned row is read.
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),
				entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL);
		entityQuery.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
		if (dob.containsTable("ColumnAliases")) {
			JSONObject udfJson = new JSONObject();
			Row row = dob.getFirstRow("ColumnAliases");
			Long id = (Long) row.get("COLUMNALIASESID");
			udfJson.put("id", id);
			String tableName = (String) row.get("TABLENAME");
			String columnName = (String) row.get("COLUMNNAME");
			// CATEGORY_ID decides which option table getPickListValues queries.
			Long categoryId = row.getLong("CATEGORY_ID");
			udfJson.put("alias_name", (String) row.get("ALIASNAME"));
			udfJson.put("field_type", (String) row.get("FIELD_TYPE"));
			udfJson.put("description", (String) row.get("COLUMNDESC"));
			// DEFAULT_VALUE is kept as stored; for choice fields it may hold a pick-list id that
			// getPickListValues swaps for the option text.
			udfJson.put("default_value", (String) row.get("DEFAULT_VALUE"));
			udfJson.put("fixed_length", (Integer) row.get("FIXED_LENGTH"));
			udfJson.put("only_numeric", (Boolean) row.get("ONLY_NUMERIC"));
			udfJson.put("is_common", (Boolean) row.get("IS_COMMON"));
			udfJson.put("is_pii", (Boolean) row.get("IS_PII"));
			udfJson.put("to_delete", (Boolean) row.get("TO_DELETE"));
			udfJson.put("reference_entity_id", (Long) row.get("REFERENCE_ENTITY_ID"));
			udfJson.put("is_encrypted", (Boolean) row.get("IS_ENCRYPTED"));
			// Must run before the transform, because it adds the values array and may rewrite
			// default_value, and the transform reads both.
			getPickListValues(udfJson, tableName, columnName, id, categoryId);
			entityData.put("udf_field", udfJson);
			// A null CONFIG_JSON removes the key, which the transform reads as "no config".
			configJson.put("config_json", row.get("CONFIG_JSON") != null ? (String) row.get("CONFIG_JSON") : null);
		}
		return getTransformedEntityData(entityData);
	}

	/**
	 * Adds the field's non-deleted option values, in VALUE_INDEX order, to udfJson as values, and
	 * replaces a numeric default_value with the text of the matching option. The table is
	 * UDF_PickListValues unless a non-null, non-zero category points to another entity's
	 * identifier table. An empty result still writes an empty values array.
	 */
	private void getPickListValues(JSONObject udfJson, String tableName, String columnName, Long columnAliasesID,
			Long categoryId) throws Exception {
		JSONObject categoryObject = new JSONObject();
		categoryObject.put("id", categoryId);
		String refTable = "UDF_PickListValues";
		if (categoryId != null && categoryId != 0L) {
			Entity optionEntity = AdditionalFieldUtil.getOptionEntityByCategory(categoryObject);
			refTable = optionEntity.getIdentifierField().getTableName();
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(refTable));
		Criteria criteria = new Criteria(Column.getColumn(refTable, "TABLENAME"), tableName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(refTable, "COLUMNNAME"), columnName, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(new Column(refTable,"IS_DELETED"),false,QueryConstants.EQUAL));
		// For these two entity names the match is narrowed from table and column to this one field
		// id.
		if ("udf_field".equals(entityName) || "technician_udf_field".equals(entityName)) {
			criteria = criteria
					.and(new Criteria(new Column(refTable, "FIELD_ID"), columnAliasesID, QueryConstants.EQUAL));
		}
		selectQuery.setCriteria(criteria);
		selectQuery.addSortColumn(new SortColumn(refTable, "VALUE_INDEX", true));
		selectQuery.addSelectColumn(Column.getColumn(refTable, "PickListID"));
		selectQuery.addSelectColumn(Column.getColumn(refTable, "VALUE"));
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		Iterator iterator = dataObject.getRows(refTable);
		JSONArray jsonArray = new JSONArray();
		if (iterator.hasNext()) {
			// optLong parses the stored default as a number and gives 0 when it is absent or not
			// numeric, which disables the swap. Example: default_value "42" and a row with
			// PickListID 42 and VALUE "High" leave default_value "High".
			Long defaultPickListId = udfJson.optLong("default_value");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Object pickListValue = row.get("VALUE");
				if (defaultPickListId != 0l && defaultPickListId.equals(row.getLong("PickListID"))) {
					udfJson.put("default_value", pickListValue);
				}
				jsonArray.put(pickListValue);
			}
		}
		udfJson.put("values", jsonArray);
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		Map<String, String> optoodAttributeMap = getOPtoODAtrributeMap();
		JSONArray constraints = new JSONArray();
		JSONObject maxConstraintJSON = new JSONObject();
		JSONObject minConstraintJSON = new JSONObject();
		if (optoodAttributeMap != null) {
			JSONObject entityJSON = (JSONObject) entityData.get("udf_field");
			// reference_entity_id is absent when the column was null, because putting null removes
			// the key, so refId is then 0.
			Long refId = (entityJSON.opt("reference_entity_id") !=null) ? (Long) entityJSON.get("reference_entity_id") : 0;
			if (refId != 0l) {
				DataObject dObj = DataAccessUtil.getInstance().get("EntityDefinition",
						new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), refId, QueryConstants.EQUAL));
				if (dObj.containsTable("EntityDefinition")) {
					entityJSON.put("reference_entity", new JSONObject().put("name",
							(String) dObj.getFirstValue("EntityDefinition", "API_NAME")));
				}
				// This is the same array the fixed_length and Date/Time steps fill later, so
				// adding it here still ends up holding their entries.
				entityJSON.put("constraints", constraints);
				entityJSON.remove("reference_entity_id");
			}
			// field_type keeps the source type for every later check, even after the field_type
			// key is overwritten with a target type.
			String field_type = entityJSON.getString("field_type");
			// HashMap iteration order is unspecified, so each branch relies only on field_type and
			// its own attribute, not on what other branches did.
			for (Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
				String attributeName = entry.getKey();
				if (entityJSON.has(attributeName)) {
					if ("values".equals(attributeName)) {
						JSONArray allowedValues = entityJSON.getJSONArray(attributeName);
						// Choice types always get allowed_values; other types get it only when
						// they have options, otherwise values is simply dropped.
						if (allowedValues.length() > 0 || "Pick List".equals(field_type)
								|| "Radio".equals(field_type) || "CheckBox".equals(field_type) || "MultiSelect".equals(field_type)) {
							JSONArray valuesJsonArray = new JSONArray();
							for (int i = 0; i < allowedValues.length(); i++) {
								JSONObject valueObj = new JSONObject();
								String value = removeInvalidCharsInUDFOptions(allowedValues.get(i).toString());
								valueObj.put("display_value", value);
								valueObj.put("value", value);
								valuesJsonArray.put(valueObj);
							}
							// A choice field with no options gets one dummy_entry option, so
							// allowed_values is never empty.
							if(valuesJsonArray.length() == 0) {
								JSONObject valueObj = new JSONObject();
								valueObj.put("display_value", "dummy_entry");
								valueObj.put("value", "dummy_entry");
								valuesJsonArray.put(valueObj);
							}
							entityJSON.put(entry.getValue(), valuesJsonArray);
						}
						entityJSON.remove(attributeName);

					} else if ("fixed_length".equals(attributeName)) {
						JSONObject udfIdJsnObj = new JSONObject().put("id", entityJSON.get("id").toString());
						String maxLen = null, minLen = null, numRange = null;
						// Digit count for the numeric range; stays 1 when fixed_length is -1.
						Long OPMaxLength = 1l;

						// -1 is treated as no length set; the boxed Integer from the row equals -1
						// only in that case.
						if (!entityJSON.get(attributeName).equals(-1)) {
							if ("Single Line".equals(field_type)) {
								maxLen = entityJSON.get(attributeName).toString();
								minLen = "0";
							} else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
								OPMaxLength = entityJSON.getLong(attributeName);
							}
						}
						// config_json values override the ones taken from fixed_length. optString
						// yields "" for a missing key, and the defaults below replace that.
						if (configJson.length() != 0 && configJson.opt("config_json") != null) {
							if ("Single Line".equals(field_type)) {
								maxLen = new JSONObject(configJson.getString("config_json")).optString("max-len");
								minLen = new JSONObject(configJson.getString("config_json")).optString("min-len");
							} else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
								// optString returns "" rather than null, so numRange stays null
								// only when there is no config_json. The range is built from
								// fixed_length when numRange is null or empty.
								numRange = new JSONObject(configJson.getString("config_json")).optString("num_range");
							}
						}
						// Constraints are written when either a length or config_json exists.
						// Missing Single Line bounds fall back to max 250 and min 0.
						if (!entityJSON.get(attributeName).equals(-1) || configJson.opt("config_json") != null) {
							if ("Single Line".equals(field_type)) {
								if (maxLen == null || "".equals(maxLen)) {
									maxLen = "250";
								}
								maxConstraintJSON.put("constraint_value", maxLen);
								maxConstraintJSON.put("constraint_name", "max_length");
								maxConstraintJSON.put("udf_id", udfIdJsnObj);

								if (minLen == null || "".equals(minLen)) {
									minLen = "0";
								}
								minConstraintJSON.put("constraint_value", minLen);
								minConstraintJSON.put("constraint_name", "min_length");
								minConstraintJSON.put("udf_id", udfIdJsnObj);
								constraints.put(maxConstraintJSON);
								constraints.put(minConstraintJSON);

							} else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
								maxConstraintJSON.put("constraint_name", "num_range");
								String ODMaxLength = "";
								// Builds OPMaxLength nines. For example, fixed_length 3 gives
								// "999" and the range "0:999"; with no length and a config lacking
								// num_range the range is "0:9".
								for (int i = 0; i < OPMaxLength; i++) {
									ODMaxLength += "9";
								}
								if (numRange == null || "".equals(numRange)) {
									maxConstraintJSON.put("constraint_value", "0:" + ODMaxLength.toString());
								} else {
									maxConstraintJSON.put("constraint_value", numRange);
								}
								maxConstraintJSON.put("udf_id", udfIdJsnObj);
								constraints.put(maxConstraintJSON);
							} else if (("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) && configJson.opt("config_json") != null) {
								JSONObject precisionJson = new JSONObject();
								precisionJson.put("constraint_name", "decimal");
								precisionJson.put("constraint_value",new JSONObject(configJson.getString("config_json")).optString("precision"));
								constraints.put(precisionJson);
							}
							// Stored under the mapped key constraints, the same array a reference
							// field already holds.
							entityJSON.put(entry.getValue(), constraints);
						}
						entityJSON.remove(attributeName);

					} else if ("is_pii".equals(attributeName)) { //pii is not carried over for choice and date/time fields, so it is dropped for them here.
						if ("Pick List".equals(field_type) || "Radio".equals(field_type) || "Date/Time".equals(field_type) || "Date/Time Field".equals(field_type) || "MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) {
							entityJSON.remove(attributeName);
						} else {
							entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
							entityJSON.remove(attributeName);
						}
					} else {
						entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
						entityJSON.remove(attributeName);
					}
				}
			}
			// Target types are set after the loop from the original field_type. Date/Time fields
			// get an allowed_days constraint with all seven days and lose their default.
			// maxConstraintJSON is free here because no fixed_length branch fills it for this
			// type.
			if ("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)) {
				entityJSON.put("field_type", "Date/Time Field");
				String[] allowed_days = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
				maxConstraintJSON.put("constraint_name", "allowed_days");
				maxConstraintJSON.put("constraint_value", allowed_days);
				constraints.put(maxConstraintJSON);
				entityJSON.put("constraints", constraints);
				entityJSON.remove("default_value");
			} else if ("Numeric".equals(field_type)) {
				entityJSON.put("field_type", "Numeric Field");
			} else if ("Pick List".equals(field_type)) {
				// optString gives "" when there is no default, so an absent or fully stripped
				// default is removed rather than sent empty.
				entityJSON.put("default_value",
						removeInvalidCharsInUDFOptions(entityJSON.optString("default_value")));
				if ("".equals(entityJSON.get("default_value")))	{
					entityJSON.remove("default_value");
				}
			} else if ("Radio".equals(field_type)) {
				// These three entity names keep a radio type; other modules get a pick list.
				if ("request_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "workstation_udf_field".equals(entityName)) {
					entityJSON.put("field_type", "Radio Button");
					entityJSON.put("encrypted", false);
				} else {
					entityJSON.put("field_type", "Pick List");
				}
				entityJSON.put("default_value",
						removeInvalidCharsInUDFOptions(entityJSON.optString("default_value")));
				if ("".equals(entityJSON.get("default_value"))) {
					entityJSON.remove("default_value");
				}
			} else if ("CheckBox".equals(field_type)) {
				if ("request_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "workstation_udf_field".equals(entityName)) {
					entityJSON.put("field_type", "Check Box");
				} else
					entityJSON.put("field_type", "Multi Select");
			} else if ("MultiSelect".equals(field_type)) {
				entityJSON.put("field_type", "Multi Select");
			}else if ("Multi Line".equals(field_type) || "Single Line".equals(field_type)) {
				entityJSON.put("default_value", convertToODSDPSafeString(entityJSON.optString("default_value")));
			}else if ("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) {
				if ("request_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "workstation_udf_field".equals(entityName) || "project_udf_fields".equals(entityName)) {
					entityJSON.put("field_type", "Decimal");
				} else {
					entityJSON.put("field_type", "Single Line");
				}
				// For purchase fields with config_json, a substring check on the config text picks
				// ADD, and any other config gives SUBSTRACT, overriding the mapping above.
				if("purchase_udf_field".equals(entityName) && configJson.opt("config_json") != null){
					if(configJson.get("config_json").toString().contains("ADD")){
						entityJSON.put("field_type", "ADD");
					}else
						entityJSON.put("field_type", "SUBSTRACT");
				}
			}

			// Only the first entry of the module list is used, here and in getEntitySelectQuery.
			entityJSON.put("udf_module", (String) ((Map) getUdfModuleList().get(0)).get("module"));
			// For these two entity names, a blank or literal "null" default becomes JSON null.
			if (("udf_field".equals(entityName) || "technician_udf_field".equals(entityName)) && entityJSON.has("default_value")) {
				String defaultValue = entityJSON.get("default_value") != null ? entityJSON.get("default_value").toString() : null;
				if (defaultValue != null && (("".equals(defaultValue.trim()) || "null".equals(defaultValue)))) {
					entityJSON.put("default_value", JSONObject.NULL);
				}
			}
			// Runs last, so a reference field's type overrides the Pick List or Radio mapping
			// above; refId is 0 for fields without a reference.
			if (refId != 0l && (field_type.equals("Pick List") || field_type.equals("Radio"))) {
				entityJSON.put("field_type", "Reference Entity");
			}
		}

		return entityData;

	}

	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		Map<String, String> renamedAttributes = new HashMap<>();
		renamedAttributes.put("alias_name", "name");
		renamedAttributes.put("is_pii", "pii");
		renamedAttributes.put("is_encrypted", "encrypted");
		renamedAttributes.put("values", "allowed_values");
		renamedAttributes.put("fixed_length", "constraints");
		return renamedAttributes;
	}

	@Override
	public void setUdfFieldsMap() throws Exception {

	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<>();
		list.add("name");
		list.add("description");
		return list;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		String tableName = (String) ((Map) getUdfModuleList().get(0)).get("tablename");
		sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "TABLENAME"), tableName, 2));
		return sql;
	}

}
