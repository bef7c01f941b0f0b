/*
 * Handles request user-defined fields (UDFs). It resolves which dynamic tables hold them,
 * left-joins those tables into WorkOrder queries, and maps legacy table/column names and old FAFR
 * keys to current API keys. It also turns reference option ids into display text for history rows
 * and mail. Table lists come from AdditionalFieldUtil config and are converted to per-instance
 * names through MDHSettings. RESOURCE_TABLES is the split point between question tables and
 * additional-field tables. Both mapping builders use the CacheManager repository, keyed by the
 * source table so the cached value is tied to that table.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestUDFUtil {
	private static Logger logger = Logger.getLogger(RequestUDFUtil.class.getName());
	
	public static ArrayList<String> selectableUDFTypes = new ArrayList<>(Arrays.asList("Pick List", "CheckBox", "MultiSelect", "Radio"));
	/**
	 * Created lazily by getInstance. The method is synchronized, so concurrent first callers still
	 * end up sharing one instance.
	 */
	private static RequestUDFUtil reqUDFUtil = null;
	
	public static synchronized RequestUDFUtil getInstance() throws Exception {
		if(reqUDFUtil == null) {
			reqUDFUtil = new RequestUDFUtil();
		}
		return reqUDFUtil;
	}
	
	/**
	 * Base (undecorated) names of the tables that hold resource question answers.
	 * getTablesforConfig compares config names against these after stripping prefixes.
	 * isResourceQuestionTable compares against their dynamic names.
	 */
	public static final List<String> RESOURCE_TABLES = Arrays.asList(
			"Request_Additional_Fields_11", "Request_Additional_Fields_12", "Request_Additional_Fields_13",  "Request_Additional_Fields_14",  "Request_Additional_Fields_15",
			"Request_Additional_Fields_16", "Request_Additional_Fields_17", "Request_Additional_Fields_18",  "Request_Additional_Fields_19",  "Request_Additional_Fields_20",
			"Request_Multi_Fields_6", "Request_Multi_Fields_7", "Request_Multi_Fields_8",  "Request_Multi_Fields_9",  "Request_Multi_Fields_10"
	);
	
	public static final List<String> HEAVY_FIELD_TABLES = Arrays.asList(
			"Request_Heavy_Fields_1", "Request_Heavy_Fields_2",
			"Request_Heavy_Fields_3", "Request_Heavy_Fields_4",
			"Request_Heavy_Fields_5"
			);
	
	/**
	 * Maps a referenced entity name to the chain of nested keys whose names are appended to its
	 * display value. A department is shown together with its site.
	 */
	public static final HashMap<String,ArrayList<String>> DEPENDENT_ENTITIES_MAP = getDependentEntitiesMap();
	
	private static HashMap<String, ArrayList<String>> getDependentEntitiesMap(){
		HashMap<String,ArrayList<String>> dependentEntities = new HashMap<>();
		dependentEntities.put("department", new ArrayList<String>(Arrays.asList("site")));
		return dependentEntities;
	}

	/**
	 * Compares the referenced ids stored in the field's column in the old and new DataObjects.
	 * Membership is tested with contains, so only the set of ids counts, not row order or repeats.
	 * For example, old [3,5] and new [5,7] give deleted [3] and added [7], so the method returns
	 * true. The lists then receive display names for all of old 3,5 and new 5,7, not only the
	 * changed ids. Old [5,3] against new [3,5] returns false and leaves both lists untouched.
	 */
	public static boolean getDiffForMultiSelect(Field field, DataObject oldDO, DataObject newDO, ArrayList<String> oldList, ArrayList<String> newList) throws Exception{
		String tableName = field.getTableName();
		String columnName = field.getColumnName();
		Iterator<Row> oldIter = oldDO.getRows(tableName);
		ArrayList<Long> oldIds = new ArrayList<>();
		ArrayList<Long> newIds = new ArrayList<>();
		while(oldIter.hasNext()) {
			Row row = oldIter.next();
			Long val = row.getLong(columnName);
			// Ids are collected only when the field references an entity. A field without a
			// referenced entity yields empty id lists and therefore always returns false.
			if(val != null && field.getRefEntityName() != null) {
				oldIds.add(val);
			}
		}
		Iterator<Row> newIter = newDO.getRows(tableName);
		while(newIter.hasNext()) {
			Row row = newIter.next();
			Long val = row.getLong(columnName);
			if(val != null && field.getRefEntityName() != null) {
				newIds.add(val);
			}
		}
		List<Long> deleteList = new ArrayList<>();
		List<Long> addedList = new ArrayList<>();
		
		for(Long temp : oldIds) {
			if (!newIds.contains(temp)) {
				deleteList.add(temp);
			}
		}
		for(Long temp : newIds) {
			if (!oldIds.contains(temp)) {
				addedList.add(temp);
			}
		}
		if(addedList.size() != 0 || deleteList.size() != 0) {
			Entity refEntity = Entity.getByName(field.getRefEntityName());
			// forEach lambdas cannot throw checked exceptions, so lookup failures are rethrown
			// wrapped in RuntimeException and reach the caller unchecked.
			newIds.forEach(id -> {
				try {
					newList.add(getInstance().getDisplayValueForOption(refEntity, id));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			oldIds.forEach(id -> {
				try {
					oldList.add(getInstance().getDisplayValueForOption(refEntity, id));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			return true;
		}
		
		return false;
	}
	

	/**
	 * Appends at most one WorkOrderHistoryDiff row to historyDO, labelled with the field's display
	 * value. When the selection is unchanged, historyDO is left as it was.
	 */
	public static void handleMultiSelectHistory(Field field, DataObject oldDO, DataObject newDO, DataObject historyDO) throws Exception{
		
		ArrayList<String> oldList = new ArrayList<>();
		ArrayList<String> newList = new ArrayList<>();

		// Fills the old and new display values when the multiselect selection has changed
		if (getDiffForMultiSelect(field, oldDO, newDO, oldList, newList)) {
			Row updatedRow = new Row("WorkOrderHistoryDiff");
			updatedRow.set("COLUMNNAME", field.getDisplayValue());
			// An empty side is stored as null rather than an empty string. Otherwise the names are
			// joined in row order, so ["A","B"] becomes "A;B".
			updatedRow.set("PREV_VALUE", (oldList.size() == 0) ? null : String.join(";", oldList));
			updatedRow.set("CURRENT_VALUE", (newList.size() == 0) ? null : String.join(";", newList));
			historyDO.addRow(updatedRow);
		}		
	}
	
	/**
	 * Picks the archived or live config key. Multi-select tables, when requested, are appended
	 * after the single-value tables. Each group is filtered by the two include flags.
	 */
	public ArrayList<String> getUDFTableList(Boolean includeMultiSelect, Boolean isArchive, boolean includeAdditionalFields, boolean includeQuestions) throws Exception {
		String udfConfigType = (isArchive) ? "archived_request_current_tables":"current_tables";
		ArrayList<String> tableList = new ArrayList<>(getTablesforConfig(udfConfigType, includeAdditionalFields, includeQuestions));
		if(includeMultiSelect) {
			udfConfigType = (isArchive) ? "archived_request_current_multi_select_tables":"current_multi_select_tables";
			tableList.addAll(getTablesforConfig(udfConfigType, includeAdditionalFields, includeQuestions));
		}
		return tableList;
	}
	public ArrayList<String> getTablesforConfig(String configType, boolean includeAdditionalFields, boolean includeQuestions) throws Exception {
		ArrayList<String> tableList = new ArrayList<>();
		((JSONArray) AdditionalFieldUtil.getConfig("request", configType)).forEach(table -> {
			String tableName = (String) table;
			// Reduces a config name to its base name. "Arc_Request_Multi_Fields_6" becomes
			// "Request_Multi_Fields_6" and counts as a question table.
			// "SRequest_Additional_Fields_3" becomes "Request_Additional_Fields_3" and counts as
			// an additional-field table. Any name starting with "S" loses its first character.
			String currentBaseTableName = (tableName.startsWith("Arc_")) ? tableName.substring(4) : ((tableName.startsWith("S")) ? tableName.substring(1) : tableName);
			// Question tables pass only with includeQuestions, and all other tables only with
			// includeAdditionalFields. With both flags false the result is empty.
			if((includeQuestions && RESOURCE_TABLES.contains(currentBaseTableName)) || (includeAdditionalFields && !RESOURCE_TABLES.contains(currentBaseTableName)) ) {
				// The returned list holds the MDHSettings dynamic table name, not the config name.
				tableList.add(MDHSettings.getInstance().getDynamicTableName(tableName));
			}
		});
		return tableList;
	}
	
	/**
	 * Returns legacy-name-to-API-key pairs plus FAFR key mappings chosen by the flags. The name
	 * mapping is read from the cache when present and otherwise rebuilt from every
	 * RequestUDFMigrationMapping row.
	 */
	public JSONObject getUDFNameMappingJson(boolean fromDetailsPage, boolean isServiceRequest, Long templateId) throws Exception {
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("RequestUDFMigrationMapping");
		JSONObject mappingJson = (JSONObject)CacheManager.getCacheRepository().getFromCache("UDF_MIGRATION_MAPPING_NAMES", tableNames, false);
		if(mappingJson == null) {
			mappingJson = new JSONObject();
			SelectQuery mappingSQL = new SelectQueryImpl(Table.getTable("RequestUDFMigrationMapping"));
			mappingSQL.addSelectColumn(Column.getColumn("RequestUDFMigrationMapping", "MAPPINGID"));
			mappingSQL.addSelectColumn(Column.getColumn("RequestUDFMigrationMapping", "OLDTABLENAME"));
			mappingSQL.addSelectColumn(Column.getColumn("RequestUDFMigrationMapping", "OLDCOLUMNNAME"));
			mappingSQL.addSelectColumn(Column.getColumn("RequestUDFMigrationMapping", "API_KEY"));
			DataObject mappingDO = DataAccessUtil.getInstance().get(mappingSQL);
			if(mappingDO.containsTable("RequestUDFMigrationMapping")) {
				Iterator mappingIter = mappingDO.getRows("RequestUDFMigrationMapping");
				while(mappingIter.hasNext()) {
					Row mappingRow = (Row)mappingIter.next();
					// Key is OLDTABLENAME + "_" + OLDCOLUMNNAME. A row with table T and column C
					// maps "T_C" to its API_KEY. Rows sharing both values overwrite each other,
					// and the last one read wins.
					mappingJson.put((String)mappingRow.get("OLDTABLENAME")+"_"+(String)mappingRow.get("OLDCOLUMNNAME"), (String)mappingRow.get("API_KEY"));
				}
			}
			// Cached against RequestUDFMigrationMapping, so the entry is associated with that
			// table's data. An empty table still caches an empty object.
			CacheManager.getCacheRepository().addToCache("UDF_MIGRATION_MAPPING_NAMES", mappingJson, tableNames);
		}
		// Runs after the cache step on a copy, so FAFR keys never change the cached name mapping.
		mappingJson = new JSONObject(mappingJson.toString());
		addResourceFAFRMigrationMapping(mappingJson, fromDetailsPage, isServiceRequest, templateId);
		return mappingJson;
	}	
	
	/**
	 * Adds old FAFR keys to mappingJson in one of three ways. Outside the details page it adds
	 * every alias row, with caching. On the details page for a service request with a template it
	 * adds only that template's questions, without caching. In all other cases it adds nothing.
	 */
	public void addResourceFAFRMigrationMapping(JSONObject mappingJson, boolean fromDetailsPage, boolean isServiceRequest, Long templateId) throws Exception {
		if(!fromDetailsPage) {
			ArrayList tableName = new ArrayList(1);
			tableName.add("QuestionKeyToColumnAliases");
			JSONObject combinedMappingJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("COMBINED_UDF_MIGRATION_MAPPING",tableName,false);
			if(combinedMappingJSON == null) {
				SelectQuery mappingSQL = new SelectQueryImpl(Table.getTable("QuestionKeyToColumnAliases"));
				mappingSQL.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "COLUMNALIASESID"));
				mappingSQL.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "OLD_FAFR_KEY"));
				mappingSQL.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "API_KEY"));
				mappingSQL.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "OLD_QUESTIONID"));
				DataObject mappingDO = DataAccessUtil.getInstance().get(mappingSQL);
				if(mappingDO.containsTable("QuestionKeyToColumnAliases")) {
					Iterator iter1 = mappingDO.getRows("QuestionKeyToColumnAliases");
					while(iter1.hasNext()) {
						Row mappingRow = (Row) iter1.next();
						String apiKey = mappingRow.getString("API_KEY");
						if(mappingRow.getString("OLD_FAFR_KEY") != null) {
							// OLD_FAFR_KEY may hold several comma-separated keys. Each key is
							// trimmed and mapped to the same API_KEY, so " a, b" maps "a" and "b".
							// Rows with no old key are skipped.
							for(String oldFAFRKey: mappingRow.getString("OLD_FAFR_KEY").split(",")) {
								mappingJson.put(oldFAFRKey.trim(), apiKey);
							}
						}
					}
				}
				logger.log(Level.INFO,"Added all old and new FAFR key mapping for UDF fields to COMBINED_UDF_MIGRATION_MAPPING cache");
				// The cached object is mappingJson itself. It therefore stores the entries it
				// arrived with together with the FAFR keys, which is why later cache hits replay a
				// combined mapping.
				CacheManager.getCacheRepository().addToCache("COMBINED_UDF_MIGRATION_MAPPING",mappingJson,tableName);
			} else {
				// On a cache hit every cached key is copied into mappingJson, replacing any value
				// already stored under the same key.
				Iterator keyIter = combinedMappingJSON.keys();
				while(keyIter.hasNext()) {
					String key = (String) keyIter.next();
					mappingJson.put(key, combinedMappingJSON.get(key));
				}
			}		
		} else if(isServiceRequest && templateId != null) {
			SelectQuery resMappingSql = new SelectQueryImpl(Table.getTable("QuestionKeyToColumnAliases"));
			resMappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "COLUMNALIASESID"));
			resMappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "OLD_FAFR_KEY"));
			resMappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "API_KEY"));
			resMappingSql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "OLD_QUESTIONID"));
			
			// Links each alias to its resource question and on to the resource-template mapping,
			// so the criteria below can keep only questions whose resource belongs to templateId.
			resMappingSql.addJoin(new Join("QuestionKeyToColumnAliases", "Resource_Question", new String[] { "COLUMNALIASESID" }, new String[] { "QUESTIONID" }, 1));
			resMappingSql.addJoin(new Join("Resource_Question", "ResourceTemplateMapping", new String[] { "CatResID" }, new String[] { "RESOURCEID"}, 1));
			resMappingSql.setCriteria(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
			DataObject resMappingDO =  DataAccessUtil.getInstance().get(resMappingSql);
			
			if(resMappingDO.containsTable("QuestionKeyToColumnAliases")) {
				Iterator iter1 = resMappingDO.getRows("QuestionKeyToColumnAliases");
				while(iter1.hasNext()) {
					Row mappingRow = (Row) iter1.next();
					String apiKey = mappingRow.getString("API_KEY");
					if(mappingRow.getString("OLD_FAFR_KEY") != null) {
						for(String oldFAFRKey: mappingRow.getString("OLD_FAFR_KEY").split(",")) {
							mappingJson.put(oldFAFRKey.trim(), apiKey);
						}
					}
				}
			}		
		}
	}
	
	/**
	 * Left-joins UDF tables onto WorkOrder by WORKORDERID so requests without UDF rows still
	 * return. With a template, only tables of the template's udf_ fields are joined and a
	 * table-to-fields map is returned. Without one, every live UDF table (single and multi-select,
	 * additional fields and questions) is joined with all columns, and the returned map is empty.
	 */
	public HashMap<String, ArrayList<Field>> appendUDFColumns(SelectQuery sql, Long templateID) throws Exception {
		String[] joinColumnName = {"WORKORDERID"};
		
		ArrayList<Field> udfFieldObjArray = new ArrayList<>();
		HashMap<String, ArrayList<Field>> udfTableToFieldMap = new HashMap<>();
		
		if(templateID != null) {
			HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
			Iterator iter = templateFields.iterator();
			Entity requestEntity = Entity.getByName("request");
			ArrayList<String> tableList = new ArrayList<>();
			while (iter.hasNext()) {
				String fieldName = iter.next().toString();
				// Only fields whose names start with "udf_" are handled. Any other allowed
				// template fields are ignored here.
				if (fieldName.startsWith("udf_")) {
					Field udfField = EntityFields.getFieldByName(requestEntity, fieldName);
					String tableName = udfField.getTableName();
					String columnName = udfField.getColumnName();
					// A table holding several template fields is joined once; joining it twice
					// would add a duplicate join to the query.
					if(!tableList.contains(tableName)) {
						Join join = new Join("WorkOrder", tableName, joinColumnName, joinColumnName,  Join.LEFT_JOIN);
						sql.addJoin(join);
						sql.addSelectColumn(Column.getColumn(tableName, "WORKORDERID"));
						//Multiselect uses two column - Fetch id in that case
						if(udfField.isCollection()) {
							// Aliased as tableName_ID so the row id of a collection table stays
							// distinct from the ID columns of other joined tables.
							sql.addSelectColumn(Column.getColumn(tableName, "ID", tableName+"_ID"));
						}
						tableList.add(tableName);
					}
					sql.addSelectColumn(Column.getColumn(tableName, columnName));
					// Gathers every field per table so the caller can read each joined table's
					// columns together.
					udfFieldObjArray = (udfTableToFieldMap.containsKey(tableName)) ? udfTableToFieldMap.get(tableName): new ArrayList<>();
					udfFieldObjArray.add(udfField);
					udfTableToFieldMap.put(tableName, udfFieldObjArray);
				}
			}
		}
		
		else {
			ArrayList<String> joinTables = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true);
			for(String joinTable: joinTables) {
				Join join = new Join("WorkOrder", joinTable, joinColumnName, joinColumnName,  Join.LEFT_JOIN);
				sql.addJoin(join);
				sql.addSelectColumn(Column.getColumn(joinTable, "*"));
			}
		}
		return udfTableToFieldMap;
	}
	
	/**
	 * Resolves a column alias id to the request field registered under it, through the request
	 * entity's id-to-name map. A null or unknown id returns null.
	 */
	public DynamicField getRequestDynamicFieldObject(Long columnaliasesId) throws Exception{
		if(columnaliasesId != null) {
			BidiMap<Long, String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(CustomModuleUtil.getEntityID("request"));
			if(fieldIdNameMap.containsKey(columnaliasesId)) {
				String apiKey = fieldIdNameMap.get(columnaliasesId);
				return (DynamicField) EntityFields.getFieldByName(Entity.getByName("request"), apiKey);
			}
		}
		return null;
	}
	
	/**
	 * Returns the dynamic names of the first two additional-field tables and their "S"-prefixed
	 * counterparts.
	 */
	public ArrayList<String> getTablesallowedForListView() {
		ArrayList<String> allowedTables = new ArrayList<>();
		allowedTables.add(MDHSettings.getInstance().getDynamicTableName("Request_Additional_Fields_1"));
		allowedTables.add(MDHSettings.getInstance().getDynamicTableName("Request_Additional_Fields_2"));
		allowedTables.add(MDHSettings.getInstance().getDynamicTableName("SRequest_Additional_Fields_1"));
		allowedTables.add(MDHSettings.getInstance().getDynamicTableName("SRequest_Additional_Fields_2"));	
		return allowedTables;
	}
	
	/**
	 * The match is exact against dynamic names, so callers must pass an already resolved dynamic
	 * table name and not a config or base name.
	 */
	public boolean isResourceQuestionTable(String tableName) {
		for(String resourceTable: RESOURCE_TABLES) {
			if(MDHSettings.getInstance().getDynamicTableName(resourceTable).equals(tableName)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isDependentReferEntity(Entity entity) {
		return DEPENDENT_ENTITIES_MAP.containsKey(entity.getName());
	}
	
	/**
	 * Returns "" when the entity or id is null. For a dependent entity, each nested level's name
	 * is appended after a comma, so a department "HR" in site "Main" gives "HR,Main".
	 */
	public String getDisplayValueForOption(Entity refEntity, Long optionId) throws Exception {
		String displayValue = "";
		if (refEntity != null && optionId != null) {
			if (isDependentReferEntity(refEntity)) {
				ArrayList<String> dependentEntitiesList = DEPENDENT_ENTITIES_MAP.get(refEntity.getName());
				JSONObject partialData = WorkflowSDPODAPIUtil.getRefEntityPartialData(refEntity,optionId);
				displayValue = partialData.optString("name");
				for (String dependentEntity : dependentEntitiesList) {
					// isNull is true for an absent key as well as a JSON null, so the chain stops
					// at the first missing level. A nested object without "name" is skipped, and
					// its descent does not happen.
					if (partialData.isNull(dependentEntity))
						break;
					if (partialData.optJSONObject(dependentEntity).has("name")) {
						// Descends into the nested object, so the next key in the chain is looked
						// up inside it rather than at the top level.
						partialData = partialData.optJSONObject(dependentEntity);
						displayValue += "," + partialData.optString("name");
					}
				}
			} else {
				displayValue = WorkflowSDPODAPIUtil.getRefEntityPartialData(refEntity,optionId).optString("name");
			}
		}
		return displayValue;
	}
	
	/**
	 * Works from data already fetched instead of querying by id, and shows a dependent name in
	 * parentheses, as "HR (Main)". Non-dependent entities and null input return "".
	 */
	public String getDispValueForMail(JSONObject value, Entity refEntity) {
		String displayValue = "";
		if (refEntity != null && value != null) {
			if (isDependentReferEntity(refEntity)) {
				ArrayList<String> dependentEntitiesList = DEPENDENT_ENTITIES_MAP.get(refEntity.getName());
				displayValue = value.optString("name");
				for (String dependentEntity : dependentEntitiesList) {
					if (value.isNull(dependentEntity))
						break;
					if (value.optJSONObject(dependentEntity).has("name")) {
						value = value.optJSONObject(dependentEntity);
						displayValue += " ("+value.optString("name")+")";
					}
				}
			} 
		}
		return displayValue;
	}
}
