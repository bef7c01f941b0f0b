/*
 * Converts stored field-and-form rules into the JSON shape the target instance expects during a
 * migration, then hands the rewritten rule back to the shared migration handler. getTotalCount
 * must run before the other methods: it parses the table and key column that getNextBatch queries,
 * stores a task key offset, and loads the target org roles. getTransformedEntityData uses that
 * offset and those roles. It renames events and action keys through getOPtoODAtrributeMap and
 * rewrites field names and picked values in criteria and actions. getNextBatch pages through rule
 * ids, or replays earlier failures ten at a time on a re-run.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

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
 * This class handles the json 'RequestFAFR' transformations in OP to OD migration
 */
public class FFRMigrationHandler extends DefaultEntityMigrationHandler {
    private static Logger logger = Logger.getLogger(FFRMigrationHandler.class.getName());
    /**
     * Org roles fetched from the target instance, keyed by role name, each holding an "xpath";
     * filled only by getTotalCount and only when ServiceCatalog is enabled.
     */
    private JSONObject orgRolesFromOD;
    private HashMap udfAliases;
    private HashMap serviceUdfAliases;
    private JSONObject udfFieldsJsonForFafr;

    public FFRMigrationHandler(){
        logger.log(Level.INFO,"RequestFAFRHandler instantiated");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // Input without this handler's entity key is skipped by returning null rather than
        // producing an empty rule.
        if(!entityData.has(entityName)){
            return null;
        }
        // Resource bundle for the current user, used to get the localized "not specified" text
        // that replaces pick values with no usable source record.
        SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Long templateId=null;

        JSONObject entityJSON=(JSONObject)entityData.get(entityName);

        // Built fresh on each call; it maps event names and source action keys to their target
        // names.
        Map<String, String> optoodAttributeMap = getOPtoODAtrributeMap();
        // Only the first linked request template is used; every resource-question and task rewrite
        // below depends on this id and is skipped while it stays null.
        if(entityJSON.has("request_templates")){
            JSONArray reqTemplates = entityJSON.getJSONArray("request_templates");
            if(reqTemplates.length() > 0){
                templateId = reqTemplates.getJSONObject(0).getLong("id");
            }
        }

        if(entityJSON.has("execute_on")){
            entityJSON.put("execute_on",entityJSON.getString("execute_on"));
        }
        if(entityJSON.has("name")){
            entityJSON.put("name",convertToODSDPSafeString(entityJSON.getString("name")));
        }
        // An event missing from the map yields null, and org.json's put with a null value removes
        // the "event" key instead of storing null.
        if(entityJSON.has("event")){
            entityJSON.put("event",optoodAttributeMap.get(entityJSON.getString("event")));
        }
        // UDF column names are swapped for their alias from udfFieldsMap under the "udf_fields."
        // prefix; unmapped UDF names are left unchanged.
        if(entityJSON.has("on_field_change") && entityJSON.get("on_field_change").toString().startsWith("udf") && udfFieldsMap.get(entityJSON.get("on_field_change").toString()) != null){
            entityJSON.put("on_field_change", "udf_fields."+udfFieldsMap.get(entityJSON.get("on_field_change").toString()));
        }
        // A resource key on the trigger field is remapped to the template's resource mapping, for
        // example "resource.res_12.qstn_text_34" with mapping 56 becomes
        // "resource.res_56.qstn_text_34".
        if((templateId != null) && (entityJSON.has("on_field_change") && entityJSON.get("on_field_change").toString().startsWith("resource"))){
        	 entityJSON.put("on_field_change", getFormatResourceKey(entityJSON.get("on_field_change").toString(), templateId));
        }
    	try{
            if(entityJSON.has("criteria")){
                JSONArray criteriaArray = entityJSON.getJSONArray("criteria");
                for(int i=0;i<criteriaArray.length();i++){
                    // The original field name is kept in this variable, so the checks below still
                    // test the source name even after the criterion's "field" has been rewritten.
                    String fields = criteriaArray.getJSONObject(i).getString("field");
                    if(fields.startsWith("udf") && udfFieldsMap.size() != 0 && udfFieldsMap.get(fields) != null){
                        criteriaArray.getJSONObject(i).put("field", "udf_fields."+udfFieldsMap.get(fields));
                    }
                    if((templateId != null) && (fields.startsWith("resource."))){
                        criteriaArray.getJSONObject(i).put("field", getFormatResourceKey(fields, templateId) );
                    }
                    JSONArray values=criteriaArray.getJSONObject(i).optJSONArray("values");
                    // Only approver criteria and pick or multi-select UDFs carry ids that need
                    // translating into names, emails or role paths.
                    if(values!=null && (fields.equals("service_approvers") || fields.contains("udf_pick_") || fields.contains("udf_multiselect_"))){
                        for(int j=0;j<values.length();j++){
                            String value = values.getJSONObject(j).get("id").toString();
                            if(fields.equals("service_approvers")){
                                // Org-role approvers carry ids such as "5_orgRoleId": the numeric
                                // prefix finds the source role name, which is mapped to the target
                                // role name, and the value becomes that role's xpath plus "." plus
                                // the lowercased id. Roles the target instance lacks are left
                                // untouched.
                                if(value.contains("_orgRoleId")){
                                    String org_value = getOrgRoleName(new Long(value.split("_")[0]));
                                    org_value = OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP(org_value);
                                    if(!orgRolesFromOD.isNull(org_value)){
                                        String pathName = orgRolesFromOD.getJSONObject(org_value).get("xpath").toString();
                                        values.getJSONObject(j).put("id",pathName+"."+value.toLowerCase());
                                    }
                                }else {
                                    // Plain user approvers keep their id and gain the user's email
                                    // address, looked up from the numeric part before the first
                                    // underscore.
                                    values.getJSONObject(j).put("email",HdServiceDeskUtil.getInstance().getUserEMailID(new Long(value.split("_")[0])));
                                }
                            }else {
                                // Resolves the UDF definition on the request entity to learn which
                                // entity its options refer to, which decides how the option id is
                                // turned into a name.
                                Field udfReferField = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"), fields);
                                // Options that point to any entity other than request_option are
                                // replaced by a new object holding only the referenced record's
                                // cleaned name. The id "0" or a missing record gives the localized
                                // "not specified" text.
                                if( udfReferField != null && udfReferField.getRefEntity() != null && !"request_option".equalsIgnoreCase(udfReferField.getRefEntity().getName())) {
                                    try {
                                        JSONObject valuObject = APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(), values.getJSONObject(j).getLong("id"));
                                        if (valuObject != null && !"0".equals(values.getJSONObject(j).getString("id"))) {
                                            values.put(j, new JSONObject().put("id", removeInvalidCharsInUDFOptions(APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(), values.getJSONObject(j).getLong("id")).getString("name"))));
                                        } else {
                                            values.put(j, new JSONObject().put("id",removeInvalidCharsInUDFOptions(bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"))));
                                        }
                                    }catch (Exception e){
                                        logger.log(Level.INFO,"FAFR : Exception while getting referEntity during OP to OD migration",e);
                                    }
                                }else if(udfReferField != null && udfReferField.getRefEntity() != null && "request_option".equalsIgnoreCase(udfReferField.getRefEntity().getName())){
                                    try {
                                        JSONObject valObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_option"), values.getJSONObject(j).getLong("id"));
                                        if (valObj != null && valObj.has("name") && !"0".equals(values.getJSONObject(j).getString("id"))) {
                                            values.getJSONObject(j).put("id", removeInvalidCharsInUDFOptions(valObj.getString("name")));
                                        } else {
                                            values.put(j, new JSONObject().put("id",removeInvalidCharsInUDFOptions(bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"))));
                                        }
                                    }catch (Exception e){
                                        logger.log(Level.INFO,"FAFR : Exception while getting entity option during OP to OD migration",e);
                                    }
                                }
                            }
                        }
                    }
                    String newQuesName = fields;
                    // Resource questions are renamed using the template's resource map. For
                    // example, with ResourceID "r_7" mapped to association 15, field part 42 (the
                    // third "_" part) and answer type "Text", the criterion becomes
                    // "resource.res_15.qstn_text_42".
                    if(templateId != null){
                    	// Fetched once for each criterion rather than once for each rule.
                    	JSONObject resQuesObj = WOTemplateUtil.getInstance().getTemplateResourcesJSON(templateId);
                    	if(resQuesObj.has(fields)){
                    		JSONObject resObj = resQuesObj.getJSONObject(fields);
                            if (resObj != null) {                               
                                Long resId = ResourceQuestionUtil.getInstance().getAssociationForResource(Long.parseLong(resObj.getString("ResourceID").split("_")[1]), templateId);
                                String quesId = fields.split("_")[2];
                                String quesType = ServiceCatalogUtil.getInstance().getQuestionDetails(Long.valueOf(Long.parseLong(quesId))).getString("answerType");
	        					newQuesName = "resource.res_"+resId.toString().toLowerCase() +".qstn_"+quesType.toLowerCase()+"_" + quesId;
	                            criteriaArray.getJSONObject(i).put("field",newQuesName);
                            } 
                    	}                           	
                    }
                }    
            }
            if(entityJSON.has("actions")){
                JSONArray actionArray = entityJSON.getJSONArray("actions");
                // Template task mappings are loaded lazily by the first task action and then
                // reused for every later action in this rule.
                DataObject requestTaskDO = null;
                for(int i=0;i<actionArray.length();i++){
                    // The action id is removed first so that the key read next is the action type.
                    actionArray.getJSONObject(i).remove("id");
                    Iterator<String> listKEY = actionArray.getJSONObject(i).keys();
                    // The first key the iterator returns is taken as the action type; its value is
                    // copied under the renamed key from the attribute map.
                    String oldKey = listKEY.next().toString();
                    // Offset set by getTotalCount and added to task mapping ids below so that task
                    // references get distinct temporary keys.
                    Long maxID = entityDetails.getTaskTempKeyValue();
                    actionArray.getJSONObject(i).put(optoodAttributeMap.get(oldKey),actionArray.getJSONObject(i).get(oldKey));
                    JSONArray fieldArrray =  actionArray.getJSONObject(i).getJSONObject(optoodAttributeMap.get(oldKey)).optJSONArray("field");
                    JSONArray valueArrray =  actionArray.getJSONObject(i).getJSONObject(optoodAttributeMap.get(oldKey)).optJSONArray("values");
                    // Value translation mirrors the criteria loop, but the field is taken from the
                    // first entry of the action's "field" array.
                    if(valueArrray != null && fieldArrray !=null && (fieldArrray.getString(0).equals("service_approvers") || fieldArrray.getString(0).contains("udf_pick_") || fieldArrray.getString(0).contains("udf_multiselect_"))){
                        for(int j=0;j<valueArrray.length();j++){
                            String value = valueArrray.getJSONObject(j).getString("id");
                            if(fieldArrray != null && (fieldArrray.get(0).toString().equals("service_approvers"))){
                                if(value.contains("_orgRoleId")){
                                    String org_value = getOrgRoleName(new Long(value.split("_")[0]));
                                    org_value = OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP(org_value);
                                    if(!orgRolesFromOD.isNull(org_value)){
                                        String pathName = orgRolesFromOD.getJSONObject(org_value).get("xpath").toString();
                                        valueArrray.getJSONObject(j).put("id",pathName+"."+ value.toLowerCase());
                                    }
                                }else{
                                    valueArrray.getJSONObject(j).put("email",HdServiceDeskUtil.getInstance().getUserEMailID(new Long(value.split("_")[0])));
                                }
                            }else {
                                Field udfReferField = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"), fieldArrray.get(0).toString());
                                if(udfReferField != null && udfReferField.getRefEntity()!=null && !"request_option".equalsIgnoreCase(udfReferField.getRefEntity().getName())) {	
                                	try {
                                		JSONObject valuObject = APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(), valueArrray.getJSONObject(j).getLong("id"));
                                		if (valuObject != null && !"0".equals(valueArrray.getJSONObject(j).getString("id"))) {
                                			valueArrray.put(j, new JSONObject().put("id",removeInvalidCharsInUDFOptions(APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(), valueArrray.getJSONObject(j).getLong("id")).getString("name"))));
                                		} else {
                                			valueArrray.put(j, new JSONObject().put("id",removeInvalidCharsInUDFOptions(bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"))));
                                		}
                                	}catch (Exception e){
                                		logger.log(Level.INFO,"FAFR : Exception while getting referEntity during OP to OD migration",e);
                                	}
                                }else if(udfReferField != null && udfReferField.getRefEntity() != null && "request_option".equalsIgnoreCase(udfReferField.getRefEntity().getName())){
                                    try {
                                        JSONObject valObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_option"), valueArrray.getJSONObject(j).getLong("id"));
                                        if (valObj != null && valObj.has("name") && !"0".equals(valueArrray.getJSONObject(j).getString("id"))) {
                                            valueArrray.getJSONObject(j).put("id", removeInvalidCharsInUDFOptions(valObj.getString("name")));
                                        } else {
                                            valueArrray.put(j, new JSONObject().put("id",removeInvalidCharsInUDFOptions(bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"))));
                                        }
                                    }catch (Exception e){
                                        logger.log(Level.INFO,"FAFR : Exception while getting entity option during OP to OD migration",e);
                                    }
                                }
                            }
                        }
                    }
                    // Each field entry of the action is rewritten in place. The null check in the
                    // loop condition skips actions that have no field array.
                    for(int j=0;fieldArrray != null && j<fieldArrray.length();j++){
                        // Task actions hold source task template ids. Each one found for this
                        // request template becomes the offset plus its MAPPINGID, for example
                        // offset 6000 and mapping 3 give 6003. Ids without a match keep their
                        // value.
                        if(oldKey.endsWith("task_action") && entityJSON.getJSONArray("request_templates").length() != 0){
                            if(requestTaskDO == null) {
                                SelectQueryImpl requestTaskQuery = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
                                requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "MAPPINGID"));
                                requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"));
                                requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"));
                                // Loads every task mapping of the rule's first request template in
                                // one query, so later lookups filter the cached DataObject in
                                // memory.
                                requestTaskQuery.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), entityJSON.getJSONArray("request_templates").getJSONObject(0).getLong("id"), 0));
                                requestTaskDO = DataAccessUtil.getInstance().get(requestTaskQuery);
                            }
                            Iterator iter = requestTaskDO.getRows("RequestTaskTemplate", new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), fieldArrray.getLong(j), 0));
                            if(iter.hasNext()){
                                Row row = (Row) iter.next();
                                Long mappingId = row.getLong("MAPPINGID");
                                fieldArrray.put(j,maxID+mappingId);
                            }
                        }
                        JSONObject resQuesObj = WOTemplateUtil.getInstance().getTemplateResourcesJSON(templateId);
                        // A UDF name is aliased only when it is not also a resource question of
                        // the template, so resource questions fall through to the renaming branch.
                        if(fieldArrray.get(j).toString().startsWith("udf") && udfFieldsMap.get(fieldArrray.get(j).toString()) != null && !resQuesObj.has(fieldArrray.get(j).toString())){
                            fieldArrray.put(j,"udf_fields."+udfFieldsMap.get(fieldArrray.get(j).toString()));
                        } else if(templateId != null){
                            String newQuesName = fieldArrray.get(j).toString();
                        	if(resQuesObj.has(fieldArrray.get(j).toString())){
                        		JSONObject resObj = resQuesObj.getJSONObject(fieldArrray.get(j).toString());
                                if (resObj != null) {
                                    Long resId = ResourceQuestionUtil.getInstance().getAssociationForResource(Long.parseLong(resObj.getString("ResourceID").split("_")[1]), templateId);
                                    String quesId = fieldArrray.get(j).toString().split("_")[2];
                                    String quesType = ServiceCatalogUtil.getInstance().getQuestionDetails(Long.valueOf(Long.parseLong(quesId))).getString("answerType");
                                    newQuesName = "resource.res_" + resId.toString().toLowerCase() +  ".qstn_" + quesType.toLowerCase() +"_"+ quesId;
                                	fieldArrray.put(j,newQuesName);
                                } 
                        	}
                        } else {
                            // With no template, each entry is rewritten as its string form, so
                            // numeric ids are stored as strings.
                            fieldArrray.put(j,fieldArrray.get(j).toString());
                        }
                    }
                    // execute_script_action maps to itself, so removing the old key would delete
                    // the value that was just copied under the same name.
                    if(!oldKey.equals("execute_script_action")) {
                        actionArray.getJSONObject(i).remove(oldKey);
                    }
                }
            }
        }
        catch(Exception e) {
        	e.printStackTrace();
            logger.log(Level.WARNING, "FFR Migration failed for rule {0}", entityJSON.getString("id"));
        }
        // The rewritten rule is stored under "request_fafr" and the "ffr" key is dropped from the
        // same object, which is then returned.
        entityData.put("request_fafr",entityJSON);
        entityData.remove("ffr");
        return entityData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        // Keys cover both event names, such as "create" to "add", and source action keys, such as
        // "set_task_action" to "set_tasks"; "edit" and "execute_script_action" map to themselves.
        Map<String,String> renamedAttributes = new HashMap<>();
        renamedAttributes.put("onfield_change", "on_field_change");
        renamedAttributes.put("onform_load", "on_form_load");
        renamedAttributes.put("onform_submit", "on_form_submit");
        renamedAttributes.put("enable_action", "enable_fields");
        renamedAttributes.put("disable_action", "disable_fields");
        renamedAttributes.put("show_action", "show_fields");
        renamedAttributes.put("hide_action", "hide_fields");
        renamedAttributes.put("mandate_action", "mandate_fields");
        renamedAttributes.put("non_mandate_action", "non_mandate_fields");
        renamedAttributes.put("clear_field_action", "clear_field_value");
        renamedAttributes.put("show_resource_action", "show_resource");
        renamedAttributes.put("hide_resource_action", "hide_resource");
        renamedAttributes.put("set_task_action", "set_tasks");
        renamedAttributes.put("unset_task_action", "unset_tasks");
        renamedAttributes.put("show_task_action", "show_tasks");
        renamedAttributes.put("hide_task_action", "hide_tasks");
        renamedAttributes.put("add_options_action", "add_options");
        renamedAttributes.put("remove_options_action", "remove_options");
        renamedAttributes.put("set_field_action", "set_value");
        renamedAttributes.put("execute_script_action", "execute_script_action");
        renamedAttributes.put("both", "all");
        renamedAttributes.put("create", "add");
        renamedAttributes.put("edit", "edit");
        return renamedAttributes;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public Long getTotalCount() throws Exception {
        // Sets the shared state the other methods rely on, so this must run before getNextBatch
        // and the transformations.
        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
        // The primary key definition has the form "Table:Column"; the part before the first colon
        // is the table and the rest is the key column used by getNextBatch.
        int index = primaryKeyDefinition.indexOf(':');
        entityTableName = primaryKeyDefinition.substring(0,index);
        entityColumnName = primaryKeyDefinition.substring(index+1,primaryKeyDefinition.length());
        Long totalCount;
        // On a re-run only the recorded failures are counted; otherwise rows are counted in the
        // rule table filtered on MODULE against CHANGE and PAGESCRIPT.
        if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()){
            totalCount = entityDetails.getFailureCount();
        }else {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
            Column col = Column.getColumn(entityTableName, entityColumnName);
            sql.addSelectColumn(col.count());
            Criteria criteria = new Criteria(Column.getColumn(entityTableName, "MODULE"), "CHANGE", 1);
            criteria = criteria.and(new Criteria(Column.getColumn(entityTableName, "MODULE"), "PAGESCRIPT", 1));
            sql.setCriteria(criteria);
            totalCount = DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
        }

        // The task key offset is computed only when there is work to do: the TASKID returned by
        // the sorted one-row TaskDetails query plus 1000, for example 5000 gives 6000, or 0 when
        // the table has no rows.
        if(totalCount>0){
            Long maxID = 0L;
            SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
            Range range = new Range(1, 1);
            taskQuery.setRange(range);
            DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
            if(dob.containsTable("TaskDetails")){
                Row row = dob.getFirstRow("TaskDetails");
                maxID =(Long) row.get("TASKID")+1000;
            }
            entityDetails.setTaskTempKeyValue(maxID);
        }

        // Target org roles are fetched only when ServiceCatalog is enabled; approver org-role
        // values are resolved against this result.
        if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
            orgRolesFromOD = OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(odUrlMap);
        }

        return totalCount;
    }
    /**
     * Returns the ORGROLENAME of the first OrgRoles row whose ORGROLEID matches the given id.
     */
    private String getOrgRoleName(Long orgRoleId) throws Exception{
        String name = "";
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
        sql.addSelectColumn(Column.getColumn("OrgRoles", "ORGROLENAME"));
        sql.addSelectColumn(Column.getColumn("OrgRoles", "ORGROLEID"));
        sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleId, 0));
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        Row orgRolesrow = dobj.getFirstRow("OrgRoles");
        name=orgRolesrow.getString("ORGROLENAME");
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Long> getNextBatch() throws Exception {
        Long lastProcessedID = 0l;
        Criteria criteria = null;
        List<Long> entityIdList = new ArrayList<>();

        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        // Re-runs resume after the last processed id in the failed-id list and return at most 10
        // ids. For example, failures [4, 9, 12] with last id 9 give fromIndex 2 and the batch
        // [12]. An id absent from the list gives indexOf -1 and a start of 0.
        if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()){
            entityIdList = entityDetails.getFailedIDs();
            int fromIndex = 0;
            if(entityDetails.getLastProcessedID() != null) {
                fromIndex = entityIdList.indexOf(entityDetails.getLastProcessedID()) + 1;
            }
            // The sublist is copied so the returned batch is not a view that depends on the stored
            // failure list.
            return new ArrayList<>(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), fromIndex + 10)));
        }

        SelectQuery entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
        entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
        entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName, entityColumnName), false));
        // Resumes from the last processed id through an extra key-column criterion, so repeated
        // calls move through the table batch by batch.
        if (entityDetails.getLastProcessedID() != null) {
            lastProcessedID = entityDetails.getLastProcessedID();
            criteria = new Criteria(Column.getColumn(entityTableName, entityColumnName), lastProcessedID, 7);
        }
        // Applies the same MODULE filters as the count in getTotalCount, so batches cover the rows
        // that were counted.
        Criteria criteria1 = new Criteria(Column.getColumn(entityTableName, "MODULE"), "CHANGE", 1);
        criteria = criteria != null ? criteria.and(criteria1) :criteria1;
        criteria = criteria.and(new Criteria(Column.getColumn(entityTableName, "MODULE"), "PAGESCRIPT", 1));
        // Only non-admin entities are bounded by the configured CREATEDTIME window of startTime
        // and endTime.
        if(!entityDetails.isAdminEntity()) {
            entityQuery.addSelectColumn(Column.getColumn(entityTableName, "CREATEDTIME"));
            Criteria startEndTimeCriteria = new Criteria(Column.getColumn(entityTableName, "CREATEDTIME"), startTime, 5);
            startEndTimeCriteria = startEndTimeCriteria.and(Column.getColumn(entityTableName, "CREATEDTIME"), endTime, 6);
            criteria = criteria.and(startEndTimeCriteria);
        }
        entityQuery.setCriteria(criteria);
        // Fetches at most BATCH_SIZE rows, starting from the first row that matches.
        Range range = new Range(1, OPtoODConstants.BATCH_SIZE);
        entityQuery.setRange(range);
        DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
        // An empty result returns an empty list, which callers can treat as the end of the data.
        if(dob.containsTable(entityTableName)) {
            Iterator itr = dob.getRows(entityTableName);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                entityIdList.add((Long) row.get(entityColumnName));
            }
        }
        return entityIdList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        // UDF aliases for this entity come only from the REQUEST module.
        List<Map<String, String>> udfModuleMap = new ArrayList<>();
        Map<String, String> udfMap = new HashMap<>();
        udfMap.put("module", "REQUEST");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Criteria getUDFCriteria() throws Exception{
        // Matches ColumnAliases rows whose table name fits one of the three request UDF table
        // patterns, combined with a FIELD_GROUP condition on "resources" or null.
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Additional_Fields*", 2);
        criteria=criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Multi_Fields*", 2));
        criteria=criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Heavy_Fields*", 2));
        Criteria criteria1 = new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), "resources", 1);
        criteria1= criteria1.or(new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), null, 0));
        criteria1=criteria.and(criteria1);
        return criteria1;
    }

    /**
     * Pages through the target instance's question list 100 rows at a time and returns a map from
     * question text to field_key. A repeated question text keeps the field_key of the last page
     * that holds it.
     */
    private JSONObject getResourceMap() throws Exception{
        int start_index = 1;
        JSONObject questionsJson = new JSONObject();
        Boolean has_more_rows = true;
        String url = odUrlMap.get("ondemand_url");
        url += "/api/v3/questions";
        String accessToken = odUrlMap.get("accessToken");
        while(has_more_rows){
            String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": "+start_index+", \"get_total_count\": true, }}";
            JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url,input_data,accessToken,"GET",null,false);
            // An empty or null response ends the paging even if the previous page reported more
            // rows, which prevents an endless loop.
            if(responseJSON != null && responseJSON.length()>0){
                JSONObject list_info = (JSONObject) responseJSON.get("list_info");
                has_more_rows = list_info.getBoolean("has_more_rows");
                JSONArray questionArray = (JSONArray) responseJSON.get("questions");
                for(int i=0;i<questionArray.length();i++){
                    JSONObject questionJson = (JSONObject) questionArray.get(i);
                    questionsJson.put(questionJson.getString("question"),questionJson.getString("field_key"));
                }
                start_index+=100;
            }else {
                has_more_rows = false;
            }
        }
        return questionsJson;

    }
    
    /**
     * Replaces the resource id after "res_" with the template's resource mapping id and keeps any
     * ".qstn" suffix. The literal string "null" returns null.
     */
    public String getFormatResourceKey(String resKey, Long templateId) throws Exception {
    	String formatResKey = null;
		if(!resKey.equals("null")){
	    	// String.split takes a regular expression, so the leading "." in ".qstn" matches any
	    	// character before "qstn".
	    	String[] qnPart = resKey.split(".qstn");
	    	Long resId = new Long(qnPart[0].substring(qnPart[0].indexOf("res_")+4));
	    	Long resTempMappingId = ResourceQuestionUtil.getInstance().getAssociationForResource(resId, templateId);
	    	formatResKey = "resource.res_" + resTempMappingId;
	    	if(qnPart.length > 1){
	    		formatResKey = formatResKey + ".qstn" + qnPart[1];
	    	}
        }
		return formatResKey;
    }
    
    @Override
    public List<String> getDependentsList() throws Exception {
        // Returns one entry, "request_udf_field".
        List<String> dependentsList = new ArrayList<>();
        dependentsList.add("request_udf_field");
        return dependentsList;
    }

}
